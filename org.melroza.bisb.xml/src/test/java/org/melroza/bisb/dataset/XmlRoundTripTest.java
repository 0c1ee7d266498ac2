/*
 * Builds a Dataset and a Task in memory through their ObjectFactory classes, marshals each with a
 * JAXBContext made for its package, checks substrings of the XML text, then unmarshals it and
 * compares field values. A third test has one TaskDataContainer write a parameter file and a
 * second one read that same path, capturing what printData sends to System.out. The two helpers
 * share no state; each call builds a new context from the package name.
 */
package org.melroza.bisb.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.melroza.bisb.tasks.Parameter;
import org.melroza.bisb.tasks.Prior;
import org.melroza.bisb.tasks.Task;
import org.melroza.bisb.tasks.TaskDataContainer;

/**
 * Writes a dataset and a task through their ObjectFactory roots, reads them back and checks the
 * XML shape of the hand-written classes (Row, Change, Parameter).
 */
public class XmlRoundTripTest {

    private static String marshal(String pkg, Object root) throws Exception {
        StringWriter out = new StringWriter();
        JAXBContext.newInstance(pkg).createMarshaller().marshal(root, out);
        return out.toString();
    }

    /**
     * The cast holds when the root element is declared through the package's ObjectFactory, which
     * makes the unmarshaller return a JAXBElement wrapper; getValue then unwraps it.
     */
    private static Object unmarshal(String pkg, String xml) throws Exception {
        return ((JAXBElement<?>) JAXBContext.newInstance(pkg).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml)))).getValue();
    }

    @Test
    public void datasetRoundTrip() throws Exception {
        ObjectFactory of = new ObjectFactory();
        Dataset ds = of.createDataset();
        ds.setName("d1");
        ds.setNoise(NoiseType.LOGNORMAL);
        ds.setData(of.createData());
        // Two columns match the two Elements added to the row below.
        ds.getData().setCols(2);
        Row row = of.createRow();
        for (int i = 0; i < 2; i++) {
            Element e = of.createElement();
            e.setIndex(i);
            e.setValue(1.5 + i);
            row.getElement().add(e);
        }
        ds.getData().getRow().add(row);
        ds.setCondition(of.createCondition());
        Initial init = of.createInitial();
        init.setSpecies("A");
        init.setValue(1.0);
        ds.getCondition().getInitial().add(init);
        Change ch = of.createChange();
        ch.setSpecies("B");
        ch.setValue(2.0);
        ch.setTime(10.0);
        ds.getCondition().getChange().add(ch);
        ds.setInterpretation(of.createInterpretation());
        ITime t = of.createITime();
        // Time takes column 0 and the readout column 1, so both data columns are interpreted.
        t.setCol(0);
        ds.getInterpretation().getTime().add(t);
        IReadout r = of.createIReadout();
        r.setCol(1);
        r.setExpression("C");
        ds.getInterpretation().getReadout().add(r);

        String xml = marshal("org.melroza.bisb.dataset", of.createDataset(ds));
        // The default marshaller writes no line breaks or indentation, so the row can be matched
        // as one string; the values are 1.5 + i for i = 0 and 1.
        assertTrue(xml, xml.contains("<row><element index=\"0\" value=\"1.5\"/><element index=\"1\" value=\"2.5\"/></row>"));
        // Attributes come out in field declaration order: species, value, time. The doubles are
        // written with a decimal, as 2.0 and 10.0.
        assertTrue(xml, xml.contains("<change species=\"B\" value=\"2.0\" time=\"10.0\"/>"));

        Dataset back = (Dataset) unmarshal("org.melroza.bisb.dataset", xml);
        assertEquals("d1", back.getName());
        assertEquals(NoiseType.LOGNORMAL, back.getNoise());
        // Position 1 of the list still carries index 1 and value 2.5, so element order survived
        // the round trip.
        assertEquals(2.5, back.getData().getRow().get(0).getElement().get(1).getValue(), 0);
        assertEquals(1, back.getData().getRow().get(0).getElement().get(1).getIndex());
        Change c = back.getCondition().getChange().get(0);
        assertEquals("B", c.getSpecies());
        assertEquals(2.0, c.getValue(), 0);
        assertEquals(10.0, c.getTime(), 0);
        assertEquals("A", back.getCondition().getInitial().get(0).getSpecies());
        assertEquals("C", back.getInterpretation().getReadout().get(0).getExpression());
        assertEquals(1, back.getInterpretation().getReadout().get(0).getCol());
    }

    @Test
    public void taskRoundTrip() throws Exception {
        org.melroza.bisb.tasks.ObjectFactory of = new org.melroza.bisb.tasks.ObjectFactory();
        Task task = of.createTask();
        task.setType("Parameter Inference");
        task.setName("t1");
        org.melroza.bisb.tasks.Model m = of.createModel();
        m.setHref("models/m.xml");
        task.getModel().add(m);
        Prior p = of.createPrior();
        // setType takes a BigInteger, but getType returns an Integer through intValue, so the
        // assertion compares Integer.valueOf(1).
        p.setType(BigInteger.ONE);
        p.setDistribution(BigInteger.valueOf(3));
        p.setName("k1");
        p.setScope("@");
        p.setA(2.0);
        p.setB(0.5);
        task.getPrior().add(p);
        task.setAlgorithm(of.createAlgorithm());
        task.getAlgorithm().setId("Metropolis-Hastings");
        Parameter par = of.createParameter();
        par.setId("org.melroza.bisb.mcmc.mh.numberofchains");
        par.setValue("10");
        task.getAlgorithm().getParameter().add(par);

        String xml = marshal("org.melroza.bisb.tasks", of.createTask(task));
        // The id is written as an attribute and the value as element text, with no whitespace
        // around it.
        assertTrue(xml, xml.contains("<parameter id=\"org.melroza.bisb.mcmc.mh.numberofchains\">10</parameter>"));

        Task back = (Task) unmarshal("org.melroza.bisb.tasks", xml);
        assertEquals("Parameter Inference", back.getType());
        assertEquals("models/m.xml", back.getModel().get(0).getHref());
        Prior bp = back.getPrior().get(0);
        assertEquals(Integer.valueOf(1), bp.getType());
        assertEquals(Integer.valueOf(3), bp.getDistribution());
        // getA and getB unbox the stored Double; both were set above, so neither is null.
        assertEquals(2.0, bp.getA(), 0);
        assertEquals(0.5, bp.getB(), 0);
        assertEquals("10", back.getAlgorithm().getParameter().get(0).getValue());
        assertEquals("org.melroza.bisb.mcmc.mh.numberofchains", back.getAlgorithm().getParameter().get(0).getId());
    }

    /** A parameter file that TaskDataContainer writes is read back by a new container. */
    @Test
    public void taskDataContainerReadsTheFileItWrites() throws Exception {
        Path f = Files.createTempFile("parameter", ".xml");
        // The seed file holds a parameter element in the tasks namespace with id x and no text.
        Files.writeString(f, "<parameter xmlns=\"http://bisb.melroza.org/tasks\" id=\"x\"/>");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Both containers are given the same path that writeTestFile writes to, so the second
            // container reads what the first one wrote.
            new TaskDataContainer(f.toString()).writeTestFile(f.toString(), "p1", "hello");
            // Output is captured only from this point, so anything printed by the write step is
            // not included.
            System.setOut(new PrintStream(printed, true));
            new TaskDataContainer(f.toString()).printData();
        } finally {
            // The finally block restores System.out and deletes the temp file even when a step
            // throws.
            System.setOut(out);
            Files.delete(f);
        }
        // trim removes any trailing line break, so the check does not depend on the platform line
        // separator.
        assertEquals("read: p1 = \"hello\"", printed.toString().trim());
    }
}
