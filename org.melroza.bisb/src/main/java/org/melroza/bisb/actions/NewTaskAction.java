package org.melroza.bisb.actions;

/**
 * Creates an empty task file in the root of the project selected in the window and opens it.
 */
public class NewTaskAction extends NewDatasetAction {

	/**
	 * The smallest task that the task editor opens; the editor then adds the algorithm's
	 * parameters and a result, so the new file opens modified.
	 */
	private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
			+ "<task xmlns=\"http://bisb.melroza.org/tasks\" type=\"Parameter Inference\" mergenoise=\"false\" name=\"New task\">\n"
			+ "    <algorithm id=\"Metropolis-Hastings\"/>\n"
			+ "</task>\n";

	public NewTaskAction() {
		super("Task", "icons/task.gif", ".task", CONTENT);
	}

}
