/*
 * Tests that entity metadata parsed from one service XML keeps its names, service URL,
 * parent-child relationship, key pairing and field maps through a toJSON then fromJSON round trip
 * in the adapter's formatter. It also tests that a link whose left side lacks the parent table
 * name gives an empty field map.
 */
package com.wellato.skyrest.meta.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.skyrest.adapter.SkyDataAdapter;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SkyMetadataFormatterTest {

    /**
     * One service, Orders, with two tables: Header, keyed and auto-filled by id, and Line, keyed
     * by lineNo, whose parent element links Header.id to Line.orderId; the second test edits this
     * link text.
     */
    private static final String METADATA = "<entry><service><name>Orders</name><description>Orders</description>"
            + "<url>http://127.0.0.1/sky/Orders</url><metadata>http://127.0.0.1/sky/metadata/Orders</metadata>"
            + "<table name=\"Header\" description=\"Order\" binary_object=\"false\"><keys><attribute name=\"id\"/></keys>"
            + "<attribute name=\"id\" type=\"xsd:int\" autopopulated=\"true\"/><attribute name=\"note\" type=\"xsd:string\"/></table>"
            + "<table name=\"Line\" description=\"Line\" binary_object=\"false\"><keys><attribute name=\"lineNo\"/></keys>"
            + "<attribute name=\"lineNo\" type=\"xsd:int\"/><attribute name=\"orderId\" type=\"xsd:int\"/>"
            + "<attribute name=\"GUID\" type=\"xsd:string\"/><attribute name=\"OPMODE\" type=\"xsd:string\"/>"
            + "<parent name=\"Header\"><relationship><link>Header.id=Line.orderId</link></relationship></parent></table>"
            + "</service></entry>";

    @Test
    void entityMetadataSurvivesTheJsonRoundTrip() throws Exception {
        SkyEntityMetaData header = SkyEntityMetaData.createFromXML(METADATA);
        // The formatter comes from a new adapter on which initialize is never called, so this test
        // opens no connection.
        MetadataFormatter formatter = new SkyDataAdapter().getMetaDataExplorer().getMetadataFormatter();

        // fromJSON returns the general Metadata type, so the cast is needed to reach the Sky
        // getters.
        SkyEntityMetaData rebuilt = (SkyEntityMetaData) formatter.fromJSON(formatter.toJSON(header));
        assertEquals("Header", rebuilt.getName());
        assertEquals("Orders", rebuilt.getServiceName());
        assertEquals("http://127.0.0.1/sky/Orders", rebuilt.getEntityURL());
        // The parent element sits on Line, yet the relationship is read from Header, as
        // one-to-many towards Line.
        RelationshipMetadata relationship = rebuilt.getRelationships().get(0);
        assertEquals("Line", relationship.getRelatedEntityMetaData().getName());
        assertEquals(RelationType.ONE_TO_MANY, relationship.getRelationType());
        assertEquals(Map.of("OPMODE", "true", "GUID", "true"),
                ((SkyEntityMetaData) relationship.getRelatedEntityMetaData()).getConfig());
        RelatedFieldMetadata keys = relationship.getRelatedFieldMetadata().get(0);
        assertEquals("id", keys.getCurrentFieldMetadata().getName());
        assertEquals("orderId", keys.getRelatedFieldMetadata().getName());
        // The map is reversed from the link: "Header.id=Line.orderId" gives the child field
        // orderId mapped to the parent field id, filed under the child table name Line.
        assertEquals(Map.of("orderId", "id"), rebuilt.getcMap().get("Line").getrMap());

        // The child is round-tripped on its own, so its query and field map must survive without
        // Header beside it.
        SkyEntityMetaData line = (SkyEntityMetaData) formatter
                .fromJSON(formatter.toJSON(header.getEntityMetaDataByName("Line")));
        assertEquals("Header.id", line.getsQuery());
        // Here the value keeps the table prefix: orderId maps to "Header.id", the left side of the
        // link as written.
        assertEquals(Map.of("orderId", "Header.id"), line.getfMap());
    }

    @Test
    void aLinkWithoutTheParentTableGivesNoFieldMapEntry() throws Exception {
        SkyEntityMetaData line = (SkyEntityMetaData) SkyEntityMetaData
                .createFromXML(METADATA.replace("Header.id=Line.orderId", "id=Line.orderId")).getEntityMetaDataByName("Line");
        // The call runs under a ten-second limit, so a getfMap that never returns fails this test
        // instead of stalling the run.
        assertEquals(Map.of(), assertTimeoutPreemptively(Duration.ofSeconds(10), line::getfMap));
    }
}
