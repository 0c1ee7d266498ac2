/*
 * JAXB consults this registry to build each dataset type while unmarshalling and to find the root
 * element. Each no-argument method returns a new empty object. The one-argument createDataset
 * wraps a Dataset as the dataset element in the package namespace, which is what lets Dataset
 * serve as a document root.
 */
package org.melroza.bisb.dataset;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Dataset_QNAME = new QName("http://bisb.melroza.org/dataset", "dataset");

    public ObjectFactory() {
    }

    public Initial createInitial() {
        return new Initial();
    }

    public IInitial createIInitial() {
        return new IInitial();
    }

    public Dataset createDataset() {
        return new Dataset();
    }

    public Condition createCondition() {
        return new Condition();
    }

    public Data createData() {
        return new Data();
    }

    public Element createElement() {
        return new Element();
    }

    public IChange createIChange() {
        return new IChange();
    }

    public IReadout createIReadout() {
        return new IReadout();
    }

    public Row createRow() {
        return new Row();
    }

    public Change createChange() {
        return new Change();
    }

    public Interpretation createInterpretation() {
        return new Interpretation();
    }

    public ITime createITime() {
        return new ITime();
    }

    /**
     * Binds the root element name to Dataset; the null scope makes it a global element rather than
     * one local to a type.
     */
    @XmlElementDecl(namespace = "http://bisb.melroza.org/dataset", name = "dataset")
    public JAXBElement<Dataset> createDataset(Dataset value) {
        return new JAXBElement<Dataset>(_Dataset_QNAME, Dataset.class, null, value);
    }

}
