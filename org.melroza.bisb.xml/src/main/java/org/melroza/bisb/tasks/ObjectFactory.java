/*
 * JAXB uses this registry to create each task type and to recognise the task root element. The
 * no-argument methods return new empty objects, and createTask(Task) wraps a task as the root in
 * the tasks namespace. No parameter root is declared here, so TaskDataContainer builds its own
 * parameter element name.
 */
package org.melroza.bisb.tasks;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Task_QNAME = new QName("http://bisb.melroza.org/tasks", "task");

    public ObjectFactory() {
    }

    public Parameter createParameter() {
        return new Parameter();
    }

    public Checksum createChecksum() {
        return new Checksum();
    }

    public Task createTask() {
        return new Task();
    }

    public Algorithm createAlgorithm() {
        return new Algorithm();
    }

    public Dataset createDataset() {
        return new Dataset();
    }

    public Result createResult() {
        return new Result();
    }

    public Prior createPrior() {
        return new Prior();
    }

    public Model createModel() {
        return new Model();
    }

    @XmlElementDecl(namespace = "http://bisb.melroza.org/tasks", name = "task")
    public JAXBElement<Task> createTask(Task value) {
        return new JAXBElement<Task>(_Task_QNAME, Task.class, null, value);
    }

}
