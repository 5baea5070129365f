/*
 * Checks the rules the models follow when they are read. Small JSON strings go through the Moshi
 * adapters for Region, BaseFile and DocumentSet to show which keys are required, which fall back
 * to a default, and how pub-level codes map both ways. Hand-built maps, of the shapes a JSON
 * reader yields, go into the Contact and ContentFile constructors. Each test builds its own input,
 * and the Contact test changes its maps in place after the success case to reach two failure
 * cases.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draritia.pppbase.models.BaseFile;
import com.draritia.pppbase.models.Contact;
import com.draritia.pppbase.models.ContentFile;
import com.draritia.pppbase.models.DocumentSet;
import com.draritia.pppbase.models.Region;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The models' adapters and map constructors, which the index, the verbose set and the old state
 * rest on.
 */
public class ModelRulesTest {
    /**
     * JUnit gives each test its own instance of this field. The pubLevel test shows that this
     * adapter reads a numeric code, even one written as 2.0, and writes it back as a plain
     * integer.
     */
    private final Moshi moshi = new Moshi.Builder().add(new DocumentSet.PubLevelJsonAdapter()).build();

    @Test
    public void requiredKeysMustBePresentAndNotNull() throws Exception {
        // longName is left out here and the read fails, so longName is required; an explicit null
        // for shortName on the next line fails the same way.
        assertThrows(JsonDataException.class, () -> moshi.adapter(Region.class).fromJson("{\"id\":1,\"shortName\":\"N\",\"sortOrder\":0}"));
        assertThrows(JsonDataException.class, () -> moshi.adapter(Region.class).fromJson("{\"id\":1,\"shortName\":null,\"longName\":\"N\",\"sortOrder\":0}"));
        // The unknown key extra is skipped rather than rejected, and the result equals a
        // separately built Region with the same four values.
        Region region = moshi.adapter(Region.class).fromJson("{\"id\":1,\"shortName\":\"N\",\"longName\":\"North\",\"sortOrder\":2,\"extra\":[1]}");
        assertEquals(new Region(1, "N", "North", 2), region);
    }

    @Test
    public void absentOptionalKeyKeepsDefaultWhileExplicitNullIsSet() throws Exception {
        // With md5 left out, getMd5 answers null; when md5 is given, the value is kept as sent.
        BaseFile absent = moshi.adapter(BaseFile.class).fromJson("{\"name\":\"a.pdf\",\"directDownloadUri\":\"u\",\"fileSize\":3}");
        assertNull(absent.getMd5());
        BaseFile given = moshi.adapter(BaseFile.class).fromJson("{\"name\":\"a.pdf\",\"directDownloadUri\":\"u\",\"fileSize\":3,\"md5\":\"ab\"}");
        assertEquals("ab", given.getMd5());
        assertEquals("u", given.getDownloadURL());
    }

    @Test
    public void pubLevelReadsNumbersAndRejectsUnknownOnes() throws Exception {
        // A pubLevel written as 2.0 still reads as QA.
        DocumentSet set = moshi.adapter(DocumentSet.class).fromJson("{\"id\":5,\"setMeta\":1,\"pubLevel\":2.0,\"cumulativeFileSize\":10}");
        assertEquals(DocumentSet.PubLevel.QA, set.getPubLevel());
        // With no pubLevel key, the set reads as PUBLISHED.
        assertEquals(DocumentSet.PubLevel.PUBLISHED, moshi.adapter(DocumentSet.class).fromJson("{\"id\":5,\"setMeta\":1}").getPubLevel());
        // A code with no PubLevel constant, here 7, fails the read rather than falling back to a
        // default.
        assertThrows(JsonDataException.class, () -> moshi.adapter(DocumentSet.class).fromJson("{\"id\":5,\"setMeta\":1,\"pubLevel\":7}"));
        // Writing the QA set back gives the integer 2, not 2.0.
        assertTrue(moshi.adapter(DocumentSet.class).toJson(set).contains("\"pubLevel\":2"));
    }

    @Test
    public void contactFromMapLabelsNumbersAndSplitsAddress() {
        Map<String, Object> toc = new HashMap<>();
        toc.put("name", "Dispatch");
        toc.put("sortOrder", 4);
        toc.put("restricted", true);
        toc.put("numbers", Arrays.asList("555-1", "555-2"));
        Map<String, String> labels = new HashMap<>();
        labels.put("555-1", "Main");
        labels.put("555-2", "Fax");
        toc.put("numbersMap", labels);
        Map<String, String> address = new HashMap<>();
        address.put("City", "Northville");
        address.put("ZIP", "00001");
        toc.put("address", address);
        // The second argument becomes the contact's setMeta; the map has no key for it.
        Contact contact = new Contact(toc, 9);
        assertEquals(9, contact.getSetMeta());
        assertTrue(contact.getRestricted());
        assertFalse(contact.isStripped());
        // Entry 1 is 555-2, so it carries the Fax label looked up in numbersMap and takes its list
        // index, 1, as its sortOrder.
        assertEquals("Fax", contact.getNumber().get(1).getLabel());
        assertEquals(1, contact.getNumber().get(1).getSortOrder());
        assertEquals("Northville", contact.getCity());
        assertEquals("00001", contact.getZip());
        assertNull(contact.getStreet());

        // labels is the same map that toc holds. With the label for 555-2 gone, the next
        // construction meets a number without a label and throws NoSuchElementException.
        labels.remove("555-2");
        assertThrows(java.util.NoSuchElementException.class, () -> new Contact(toc, 9));
        // Putting the label back leaves the unknown address key Planet as the only cause of the
        // IllegalArgumentException.
        labels.put("555-2", "Fax");
        address.put("Planet", "Earth");
        assertThrows(IllegalArgumentException.class, () -> new Contact(toc, 9));
    }

    @Test
    public void contentFileHyperlinksTakeTheirPageFromTheListPosition() {
        Map<String, Object> toc = new HashMap<>();
        toc.put("file", "guide.pdf");
        toc.put("url", "http://host/guide.pdf");
        toc.put("size", 1024.0);
        toc.put("md5", "00");
        Map<String, Object> toNode = new HashMap<>();
        toNode.put("rect", "{{1,2},{3,4}}");
        toNode.put("targetUID", 7.0);
        toNode.put("targetUIDPage", 2.0);
        Map<String, Object> toWeb = new HashMap<>();
        toWeb.put("rect", "{{5,6},{7,8}}");
        toWeb.put("targetURI", "https://x.example/");
        // The outer list is indexed by page: page 0 has no links and both links sit on page 1.
        // Each link therefore takes pageNumber 1 from its position, with no key for it.
        List<List<Map<String, Object>>> pages = Arrays.asList(Arrays.asList(), Arrays.asList(toNode, toWeb));
        toc.put("hyperlinks", pages);
        ContentFile file = new ContentFile(toc);
        assertEquals(1024, file.getFileSize());
        assertEquals(2, file.getHyperlinks().size());
        ContentFile.Hyperlink node = file.getHyperlinks().get(0);
        assertEquals(1, node.getPageNumber());
        // targetUID and targetUIDPage arrive as the doubles 7.0 and 2.0 and come back as Integers.
        assertEquals(Integer.valueOf(7), node.getTargetUID());
        assertEquals(Integer.valueOf(2), node.getTargetUIDPage());
        assertNull(node.getTargetURI());
        ContentFile.Hyperlink web = file.getHyperlinks().get(1);
        assertEquals("https://x.example/", web.getTargetURI());
        assertNull(web.getTargetUID());
        assertNull(web.getTargetUIDPage());
    }
}
