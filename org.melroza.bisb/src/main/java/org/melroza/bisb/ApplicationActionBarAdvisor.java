/*
 * Builds the workbench window's menus and toolbar from standard workbench actions. makeActions
 * creates the actions and a views shortlist and stores them in fields, and fillMenuBar and
 * fillCoolBar then place those same objects, so makeActions must run before either fill method.
 * The Projects menu holds new, import, save, save as, preferences and exit; Window offers the
 * open-view list; Help holds About; the toolbar shows save and save as.
 */
package org.melroza.bisb;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	// Actions
	private IWorkbenchAction exitAction;
	private IWorkbenchAction aboutAction;
	private IWorkbenchAction importAction;
	private IWorkbenchAction newAction;
	private IWorkbenchAction saveAction;
	private IWorkbenchAction saveAsAction;
	private IWorkbenchAction prefsAction;
	/**
	 * A contribution item rather than an action, so it is not registered in makeActions.
	 */
	private IContributionItem viewList;
	
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		// Each action is created for this window, so it acts on that window's workbench and
		// selection.
		exitAction = ActionFactory.QUIT.create(window);
		this.aboutAction = ActionFactory.ABOUT.create(window);
		this.importAction = ActionFactory.IMPORT.create(window);
		newAction = ActionFactory.NEW.create(window);
		// Overrides the default label of the New wizard action.
		newAction.setText("New...");
		saveAction = ActionFactory.SAVE.create(window);
		saveAsAction = ActionFactory.SAVE_AS.create(window);
		prefsAction = ActionFactory.PREFERENCES.create(window);
		viewList = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
		
		// Registered actions are disposed with the advisor and get their key bindings.
		register(exitAction);
		register(aboutAction);
		register(importAction);
		register(newAction);
		register(saveAction);
		register(saveAsAction);
		register(prefsAction);
	}
	

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		// The "&" marks the mnemonic letter, and the id lets other contributions target this menu.
		MenuManager projectsMenu = new MenuManager("&Projects",
				"org.melroza.bisb.menu.projects");
		projectsMenu.add(newAction);
		projectsMenu.add(importAction);
		projectsMenu.add(new Separator());
		projectsMenu.add(saveAction);
		projectsMenu.add(saveAsAction);
		projectsMenu.add(new Separator());
		projectsMenu.add(prefsAction);
		// Exit follows Preferences directly, with no separator between them.
		projectsMenu.add(exitAction);
		menuBar.add(projectsMenu);
		
		MenuManager window = new MenuManager("&Window",
			"org.melroza.bisb.menu.window");
		// Submenu filled with the workbench's shortlist of views.
		MenuManager viewMenu = new MenuManager("Open View");
		viewMenu.add(viewList);
		window.add(viewMenu);
		menuBar.add(window);
		MenuManager helpMenu = new MenuManager("&Help",
				IWorkbenchActionConstants.M_HELP);
		helpMenu.add(aboutAction);
		menuBar.add(helpMenu);
	}
	
	protected void fillCoolBar(ICoolBarManager coolBar) {
	    // The toolbar takes the cool bar's style so its items match the rest of the bar.
	    IToolBarManager toolbar = new ToolBarManager(coolBar.getStyle());
		coolBar.add(toolbar);
		// The toolbar buttons reuse the action objects from the Projects menu, so both places show
		// the same action state.
		toolbar.add(saveAction);
		toolbar.add(saveAsAction);	
	}

}
