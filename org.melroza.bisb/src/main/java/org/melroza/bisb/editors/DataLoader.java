/*
 * Parses an XML dataset in a background job, hands the model to the DataEditor, repairs it in
 * place and then queues a DataUpdate on the display thread with the form composite. Repairs add
 * missing parts, drop row elements and interpretation entries whose column is out of range or
 * already taken, and fill each free column. Every repair calls postponeModify on the editor.
 * Progress units add up to 100, and failures come back as an ERROR status instead of being thrown.
 */
package org.melroza.bisb.editors;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.melroza.bisb.dataset.Condition;
import org.melroza.bisb.dataset.Data;
import org.melroza.bisb.dataset.Dataset;
import org.melroza.bisb.dataset.Element;
import org.melroza.bisb.dataset.IChange;
import org.melroza.bisb.dataset.IInitial;
import org.melroza.bisb.dataset.IReadout;
import org.melroza.bisb.dataset.ITime;
import org.melroza.bisb.dataset.Interpretation;
import org.melroza.bisb.dataset.NoiseType;
import org.melroza.bisb.dataset.ObjectFactory;
import org.melroza.bisb.dataset.Row;

public class DataLoader extends Job {

    private final String text;
    /**
     * Parsed root element; editor and job share it, so repairs made through it are visible to the
     * editor.
     */
    private JAXBElement content;
    private final Composite composite;
    private final DataEditor editor;

    public DataLoader(String name, String data, Composite c, DataEditor ed) {
        super(name);
        text = data;
        composite = c;
        editor = ed;
    }
    
    // Fills in missing parts of the model, drops out-of-range or duplicate
    // entries and marks the editor for a pending modification when it does.
    private void fixModel() {
        Dataset dataset = (Dataset) content.getValue();
        // An empty root gets a default dataset, and the method then calls itself once to add Data,
        // Condition and Interpretation, because the value is no longer null.
        if (dataset == null) {
            ObjectFactory of = new ObjectFactory();
            Dataset newDataset = of.createDataset();
            newDataset.setName("New dataset");
            newDataset.setNoise(NoiseType.NORMAL);
            content.setValue(newDataset);
            editor.postponeModify();
            fixModel();
            return;
        }
        if (dataset.getData() == null) {
            ObjectFactory of = new ObjectFactory();
            Data newData = of.createData();
            // With zero columns, every row element is later removed, since any index of 0 or more
            // is out of range.
            newData.setCols(0);
            dataset.setData(newData);
            editor.postponeModify();
        }
        if (dataset.getCondition() == null) {
            ObjectFactory of = new ObjectFactory();
            Condition newCondition = of.createCondition();
            dataset.setCondition(newCondition);
            editor.postponeModify();
        }
        if (dataset.getInterpretation() == null) {
            ObjectFactory of = new ObjectFactory();
            Interpretation inter = of.createInterpretation();
            dataset.setInterpretation(inter);
            editor.postponeModify();
        }
        int cols = dataset.getData().getCols();
        List<Row> rows = dataset.getData().getRow();
        // For each row, found records which column indexes already have an element. Example with
        // cols = 3 and indexes 0, 2, 2, 5: 0 and 2 are kept, the second 2 is a duplicate, 5 is out
        // of range, and index 1 gets a new 0.0 element appended after the others.
        for (Row row : rows) {
            List<Element> elements = row.getElement();
            boolean[] found = new boolean[cols];
            for (int i = 0; i < cols; i++)
                found[i] = false;
            // Bad elements are collected and removed after the loop, because removing them during
            // the for-each would throw ConcurrentModificationException.
            List<Element> incorrect = new ArrayList<Element>();
            for (Element element : elements) {
                if (element.getIndex() >= cols) {
                    incorrect.add(element);
                    editor.postponeModify();
                    continue;
                }
                if (found[element.getIndex()]) {
                    incorrect.add(element);
                    editor.postponeModify();
                    continue;
                }
                found[element.getIndex()] = true;
            }
            for (Element element : incorrect) {
                elements.remove(element);
            }
            for (int i = 0; i < cols; i++) {
                if (!found[i]) {
                    ObjectFactory of = new ObjectFactory();
                    Element newel = of.createElement();
                    newel.setIndex(i);
                    newel.setValue(0.0);
                    elements.add(newel);
                    editor.postponeModify();
                }
            }
        }
        List<IChange> changes = dataset.getInterpretation().getChange();
        List<IInitial> initials = dataset.getInterpretation().getInitial();
        List<ITime> time = dataset.getInterpretation().getTime();
        List<IReadout> readouts = dataset.getInterpretation().getReadout();

        // A single found array is shared by the change, initial, time and readout lists, so each
        // column may be claimed by only one entry across all four, with earlier lists winning.
        // Example with two columns, a change on column 0 and an initial on column 0: the initial
        // is dropped, and column 1 gets a new time entry.
        boolean[] found = new boolean[dataset.getData().getCols()];
        for (int i = 0; i < dataset.getData().getCols(); i++)
            found[i] = false;
        List<IChange> ichanges = new ArrayList<IChange>();
        for (IChange change : changes) {
            int index = change.getCol();
            if (index >= dataset.getData().getCols()) {
                ichanges.add(change);
                editor.postponeModify();
                continue;
            }
            if (found[index]) {
                ichanges.add(change);
                editor.postponeModify();
                continue;
            }
            found[index] = true;
        }
        for (IChange change : ichanges) {
            changes.remove(change);
        }

        List<IInitial> iinitials = new ArrayList<IInitial>();
        for (IInitial initial : initials) {
            int index = initial.getCol();
            if (index >= dataset.getData().getCols()) {
                iinitials.add(initial);
                editor.postponeModify();
                continue;
            }
            if (found[index]) {
                iinitials.add(initial);
                editor.postponeModify();
                continue;
            }
            found[index] = true;
        }
        for (IInitial initial : iinitials) {
            initials.remove(initial);
        }

        List<ITime> wtime = new ArrayList<ITime>();
        for (ITime itime : time) {
            int index = itime.getCol();
            if (index >= dataset.getData().getCols()) {
                wtime.add(itime);
                editor.postponeModify();
                continue;
            }
            if (found[index]) {
                wtime.add(itime);
                editor.postponeModify();
                continue;
            }
            found[index] = true;
        }
        for (ITime itime : wtime) {
            time.remove(itime);
        }

        List<IReadout> ireadouts = new ArrayList<IReadout>();
        for (IReadout readout : readouts) {
            int index = readout.getCol();
            if (index >= dataset.getData().getCols()) {
                ireadouts.add(readout);
                editor.postponeModify();
                continue;
            }
            if (found[index]) {
                ireadouts.add(readout);
                editor.postponeModify();
                continue;
            }
            found[index] = true;
        }
        for (IReadout readout : ireadouts) {
            readouts.remove(readout);
        }

        // Every column still unclaimed gets a time entry, so when the method finishes each column
        // from 0 to cols - 1 has exactly one interpretation entry.
        for (int i = 0; i < cols; i++) {
            if (!found[i]) {
                ObjectFactory of = new ObjectFactory();
                ITime newtime = of.createITime();
                newtime.setCol(i);
                time.add(newtime);
                editor.postponeModify();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // The worked() calls below add up to 10 + 30 + 30 + 10 + 1 + 1 + 18 = 100.
        monitor.beginTask("Loading data", 100);
        try {
            // The text is already decoded, so it is read as characters and the declared encoding
            // plays no part.
            StringReader sr = new StringReader(text);
            JAXBContext jc = JAXBContext.newInstance("org.melroza.bisb.dataset");
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            monitor.worked(10);
            // The form with a declared type binds the root to Dataset whatever the root element is
            // named, and returns it wrapped in a JAXBElement.
            content = unmarshaller.unmarshal(new StreamSource(
                    sr), Dataset.class);
            // The editor gets the model before fixModel runs; repairs, including a replaced empty
            // value set through content.setValue, happen on this same JAXBElement, so the editor
            // sees them.
            editor.setModel(content);
            monitor.worked(30);
            fixModel();
            monitor.worked(30);
            if (content == null
                    || (content.getValue() instanceof Dataset == false)) {
                return new Status(
                        IStatus.ERROR,
                        "org.melroza.bisb",
                        1,
                        "Error while loading dataset: incorrect root element",
                        null);
            }
            DataUpdate update = new DataUpdate();
            monitor.worked(10);
            update.setWidgets(composite, editor);
            monitor.worked(1);
            update.setData(content);
            monitor.worked(1);
            // Widgets may only be touched on the display thread, so the form update is queued
            // there, and the job reports OK before it runs.
            composite.getDisplay().asyncExec(update);
            monitor.worked(18);
        } catch (Exception e) {
            // Any failure, whether from parsing, repair or setup, becomes an ERROR status carrying
            // the exception for the job framework.
            return new Status(IStatus.ERROR, "org.melroza.bisb", 1,
                    "Error while loading dataset: " + e.getMessage(), e);
        }
        return Status.OK_STATUS;
    }

}
