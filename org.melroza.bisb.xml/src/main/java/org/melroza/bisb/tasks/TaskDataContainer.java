/*
 * Loads one parameter element from a tasks-namespace XML file and decodes its value: MIME Base64
 * text wrapping a zip archive whose first entry, named value, holds the actual string. The
 * constructor must run first, because it stores the parsed parameter that printData reads and
 * creates the JAXB context that writeTestFile reuses. writeData does the reverse encoding, and
 * writeTestFile marshals its result to a file. Each method catches its own exceptions and prints
 * them to standard output instead of throwing.
 */
package org.melroza.bisb.tasks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

import java.util.Base64;

public class TaskDataContainer {
    /**
     * Stays null if loading failed.
     */
    private Parameter data;
    private JAXBContext jc;

    /**
     * If any step throws, the trace is printed and the object is still returned, with data null,
     * and jc also null when the context itself could not be created.
     */
    public TaskDataContainer(String file) {
        try {
            File fin = new File(file);
            jc = JAXBContext.newInstance("org.melroza.bisb.tasks");
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // parse without resolving external entities or DTDs
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Source source = new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(fin.toURI().toString()));
            // The tasks package declares no parameter root, so the root is read as a Parameter
            // whatever its name and comes back wrapped in a JAXBElement.
            data = unmarshaller.unmarshal(source, Parameter.class).getValue();
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        }
    }

    public void printData() {
        try {
            String id = data.getId();

            // The MIME decoder skips the line breaks that the MIME encoder in writeData inserts
            // every 76 characters.
            ByteArrayInputStream is = new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.getValue()));
            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry content = zin.getNextEntry();
        
            // Reads only the first zip entry, and only when its trimmed name is value; otherwise
            // the method returns without printing.
            if(content == null || !content.getName().trim().equals("value")) {
                return;
            }

            byte[] bIn = new byte[4096];
            ByteArrayOutputStream bBuffer = new ByteArrayOutputStream();   
            byte[] bData = new byte[] {};
            int i;
            // read may return fewer bytes than asked, so only i bytes of each chunk are copied;
            // for example 10000 bytes need at least three reads.
            while(( i = zin.read(bIn, 0, 4096)) != -1) {
                bBuffer.write(bIn, 0, i);
            }
            bData = bBuffer.toByteArray();
            // Uses the platform default charset, as getBytes does in writeData, so text
            // round-trips only when both sides use the same default.
            String value = new String(bData);
            System.out.println("read: " + id + " = \"" + value + "\"");
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        }
    }
    
    public JAXBElement<Parameter> writeData(String id,String value) {
        try {
            // The name must be exactly value, since printData ignores archives whose first entry
            // has another name.
            ZipEntry entry = new ZipEntry("value");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zipout = new ZipOutputStream(out);
            zipout.putNextEntry(entry);
            zipout.write(value.getBytes());
            zipout.flush();
            zipout.closeEntry();
            // Closing writes the zip's central directory, so this must happen before the bytes are
            // encoded below.
            zipout.close();
            
            String storage = Base64.getMimeEncoder().encodeToString(out.toByteArray());
            
            ObjectFactory of = new ObjectFactory();
            Parameter output = of.createParameter();
            output.setId(id);
            output.setValue(storage);
            // Wraps the parameter as a root element named parameter in the tasks namespace so the
            // marshaller can write it as a document on its own.
            return new JAXBElement<Parameter>(new QName("http://bisb.melroza.org/tasks","parameter"), Parameter.class, output);
        } catch (Exception exc) {
          exc.printStackTrace(System.out);
        }
        // Reached only after an exception has been printed.
        return null;
    }

    public void writeTestFile(String file,String id,String value) {
        try {
            File fout = new File(file);
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
            // Needs jc from the constructor; if jc was never created or writeData returned null,
            // the exception that follows is caught and printed.
            marshaller.marshal(writeData(id, value),fout);
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
         }
    }
}
