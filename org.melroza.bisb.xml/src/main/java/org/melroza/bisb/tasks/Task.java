/*
 * Holds the content of a task document, read in the order model, dataset, prior, algorithm,
 * result. Models, datasets and priors are repeated children kept in lists that are created lazily
 * and returned live; algorithm and result are single children set directly. The attributes carry
 * the required type and mergenoise flag and an optional name.
 */
package org.melroza.bisb.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Task", propOrder = {
    "model",
    "dataset",
    "prior",
    "algorithm",
    "result"
})
public class Task {

    @XmlElement(required = true)
    protected List<Model> model;
    @XmlElement(required = true)
    protected List<Dataset> dataset;
    // Has no required flag, unlike model and dataset; getPrior returns an empty list when the task
    // has no priors.
    protected List<Prior> prior;
    @XmlElement(required = true)
    protected Algorithm algorithm;
    // Optional single child, so getResult returns null when it is absent.
    protected Result result;
    @XmlAttribute(required = true)
    protected String type;
    // Primitive boolean, so a task built in code reads false until setMergenoise is called.
    @XmlAttribute(required = true)
    protected boolean mergenoise;
    @XmlAttribute
    protected String name;

    public List<Model> getModel() {
        if (model == null) {
            model = new ArrayList<Model>();
        }
        return this.model;
    }

    public List<Dataset> getDataset() {
        if (dataset == null) {
            dataset = new ArrayList<Dataset>();
        }
        return this.dataset;
    }

    public List<Prior> getPrior() {
        if (prior == null) {
            prior = new ArrayList<Prior>();
        }
        return this.prior;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm value) {
        this.algorithm = value;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        this.result = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public boolean isMergenoise() {
        return mergenoise;
    }

    public void setMergenoise(boolean value) {
        this.mergenoise = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
