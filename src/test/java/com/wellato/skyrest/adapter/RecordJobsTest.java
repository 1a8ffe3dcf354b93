/*
 * Runs the record operations of SkyDataAdapter against the gateway on OrderHeader and its
 * OrderItem children. It covers create, read by key and by criteria, every filter operator, both
 * batching styles, full and partial update, delete, and bulk writes. Every test starts signed in
 * with freshly explored header metadata, and records are built by order, one numbered item per
 * product. The gateway hands out ORDER_ID from 1 in creation order, and most assertions pick
 * records by that number.
 */
package com.wellato.skyrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.skyrest.GatewayTestSupport;
import com.wellato.skyrest.entity.SkyEntity;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordJobsTest extends GatewayTestSupport {

    /**
     * Explored again before every test, so no metadata object is shared between tests.
     */
    private SkyEntityMetaData header;

    @BeforeEach
    void signInAndExplore() throws Exception {
        signIn();
        header = entity("OrderHeader");
    }

    @Test
    void createsARecordWithItsChildrenThroughTheHostsRebuiltMetadata() throws Exception {
        MetadataFormatter formatter = adapter.getMetaDataExplorer().getMetadataFormatter();
        // The metadata is rebuilt from its own JSON form, and the create must still work with that
        // copy.
        SkyEntityMetaData rebuilt = (SkyEntityMetaData) formatter.fromJSON(formatter.toJSON(header));

        Entity created = await(handler -> adapter.create(order(rebuilt, "ACME", "Widget", "Gadget"), ctx, handler));
        String orderId = (String) created.getFieldValue("ORDER_ID");
        assertEquals("1", orderId);
        // OPMODE A marks a record as added, and update reports C instead.
        assertEquals("A", created.getFieldValue("OPMODE"));
        assertFalse(((String) created.getFieldValue("GUID")).isBlank());
        List<Entity> items = created.getRelatedEntities("OrderItem").getEntities();
        assertEquals(List.of("Widget", "Gadget"), values(items, "PRODUCT"));
        // The children receive the parent's new ORDER_ID, even though order never set it on them.
        assertEquals(List.of(orderId, orderId), values(items, "ORDER_ID"));
        assertEquals(List.of("A", "A"), values(items, "OPMODE"));
    }

    @Test
    void readsARecordByKeyWithItsChildren() throws Exception {
        create("ACME", "Widget", "Gadget");
        create("Globex", "Bolt");
        // Key 2 is the second order created, so its single item is Bolt and it carries no media.
        Entity read = await(handler -> adapter.read(header, key("2"), ctx, handler));
        assertEquals("Globex", read.getFieldValue("CUSTOMER"));
        assertEquals(List.of("Bolt"), values(read.getRelatedEntities("OrderItem").getEntities(), "PRODUCT"));
        assertTrue(((SkyEntity) read).getBinaryEntities().isEmpty());
    }

    @Test
    void readsRecordsByCriteriaWithSelectionAndSort() throws Exception {
        create("ACME", "Widget");
        create("Globex", "Bolt");
        create("Initech", "Stapler");
        Criteria criteria = new Criteria();
        // NE drops one customer, only two fields are selected, the order is by ORDER_ID
        // descending, and the OrderItem children are expanded. This leaves orders 3 and then 1.
        criteria.getFilters().add(new Filter("CUSTOMER", Filter.FilterType.NE, "Globex"));
        criteria.getSelectFields().addAll(List.of("ORDER_ID", "CUSTOMER"));
        criteria.getOrderByFields().add(new ColumnOrder("ORDER_ID", false));
        criteria.getExpandTree().getChildren().add(new TreeNode<>("OrderItem"));
        List<Entity> read = readAll(header, criteria);
        assertEquals(List.of("Initech", "ACME"), values(read, "CUSTOMER"));
        // OPMODE was not selected, so it stays null in the result.
        assertNull(read.get(0).getFieldValue("OPMODE"));
        assertEquals(List.of("Stapler"), values(read.get(0).getRelatedEntities("OrderItem").getEntities(), "PRODUCT"));
    }

    @Test
    void eachOperatorAndFilterGroupReachesTheGateway() throws Exception {
        create("ACME Corp", "Widget");
        create("Globex", "Bolt");
        create("O'Hara Ltd", "Stapler");
        // LIKE matches a fragment taken from the middle of the value.
        assertEquals(List.of("ACME Corp"), customers(new Filter("CUSTOMER", Filter.FilterType.LIKE, "ME C")));
        assertEquals(List.of("Globex"), customers(new Filter("CUSTOMER", Filter.FilterType.STARTSWITH, "Glo")));
        // A value containing an apostrophe still matches exactly one record.
        assertEquals(List.of("O'Hara Ltd"), customers(new Filter("CUSTOMER", Filter.FilterType.ENDSWITH, "'Hara Ltd")));
        // GE 2 on ORDER_ID keeps the second and third orders.
        assertEquals(List.of("Globex", "O'Hara Ltd"), customers(new Filter("ORDER_ID", Filter.FilterType.GE, "2")));
        // Composite filters combine their operands. OR joins an exact match with a CN substring
        // match. AND with GT 1 and LT 3 leaves only order 2.
        assertEquals(List.of("ACME Corp", "O'Hara Ltd"), customers(new CompositeFilter(CompositeFilter.OPERATOR.OR,
                new Filter("CUSTOMER", Filter.FilterType.EQ, "ACME Corp"),
                new Filter("CUSTOMER", Filter.FilterType.CN, "Hara"))));
        assertEquals(List.of("Globex"), customers(new CompositeFilter(CompositeFilter.OPERATOR.AND,
                new Filter("ORDER_ID", Filter.FilterType.GT, "1"), new Filter("ORDER_ID", Filter.FilterType.LT, "3"))));
    }

    @Test
    void readsAChildEntityThroughItsParents() throws Exception {
        SkyEntityMetaData noteMeta = entity("ItemNote");
        // Each order gets one item, and that item gets one note, so each create writes three
        // levels.
        for (String customer : List.of("ACME", "Initech")) {
            Entity order = order(header, customer, "Widget");
            Entity note = adapter.createEntity(noteMeta);
            note.setFieldValue("TEXT", "note for " + customer);
            EntityList notes = new EntityList();
            notes.addEntity(note);
            order.getRelatedEntities("OrderItem").getEntities().get(0).setRelatedEntities("ItemNote", notes);
            await(handler -> adapter.create(order, ctx, handler));
        }
        Criteria byOrder = new Criteria();
        // Notes are filtered by a parent's key. The note read back carries ORDER_ID 2, which it
        // inherits through its parents.
        byOrder.getFilters().add(new Filter("ORDER_ID", Filter.FilterType.EQ, "2"));
        List<Entity> read = readAll(noteMeta, byOrder);
        assertEquals(List.of("note for Initech"), values(read, "TEXT"));
        assertEquals(List.of("2"), values(read, "ORDER_ID"));
    }

    @Test
    void pageBasedBatchingMovesItsPointerAndStopsOnAShortPage() throws Exception {
        create("ACME", "Widget");
        create("Globex", "Bolt");
        create("Initech", "Stapler");
        // Page size 2 over three orders: the first page is full, the pointer moves to 2 and more
        // pages are flagged. The second page holds one record, which clears the flag.
        PaginationBatchContext pages = new PaginationBatchContext(2);
        ctx.setBatchContext(pages);
        assertEquals(List.of("ACME", "Globex"), values(readAll(header, new Criteria()), "CUSTOMER"));
        assertEquals("2", pages.getBatchPointer());
        assertTrue(pages.isMorePagesAvailable());
        assertEquals(List.of("Initech"), values(readAll(header, new Criteria()), "CUSTOMER"));
        assertFalse(pages.isMorePagesAvailable());
    }

    @Test
    void readsInBatchModeFollowingBuffersUntilTheGatewayHasNoMore() throws Exception {
        create("ACME", "Widget");
        create("Pipe|Line \"Inc\"", "Bolt");
        create("Initech", "Stapler");
        // READ_MODE batch switches reads to buffer batching. The customer with a pipe and quotes
        // checks that such a value comes back intact.
        ctx.put("READ_MODE", "batch");
        BufferBatchContext buffers = new BufferBatchContext();
        buffers.setBatchSize(2);
        ctx.setBatchContext(buffers);
        assertEquals(List.of("ACME", "Pipe|Line \"Inc\""), values(readAll(header, new Criteria()), "CUSTOMER"));
        assertTrue(buffers.isMoreBufferAvailable());
        // After the first buffer of two the sequence reads 2 and more is flagged. The next read
        // delivers order 3 alone and clears the flag.
        assertEquals("2", buffers.getBatchSequence());
        List<Entity> last = readAll(header, new Criteria());
        assertEquals(List.of("Initech"), values(last, "CUSTOMER"));
        assertEquals(List.of("3"), values(last, "ORDER_ID"));
        assertFalse(buffers.isMoreBufferAvailable());
    }

    @Test
    void updateReplacesTheFieldsAndReturnsTheTree() throws Exception {
        create("ACME", "Widget");
        Entity change = order(header, "ACME Corp", "Widget");
        // Setting ORDER_ID 1 points the new entity at the stored order. Removing STATUS from the
        // field names leaves that field out of the update.
        change.setFieldValue("ORDER_ID", "1");
        change.getFieldNames().remove("STATUS");
        Entity item = change.getRelatedEntities("OrderItem").getEntities().get(0);
        item.setFieldValue("ORDER_ID", "1");
        item.setFieldValue("QUANTITY", "7");
        Entity updated = await(handler -> adapter.update(change, ctx, handler));
        assertEquals("ACME Corp", updated.getFieldValue("CUSTOMER"));
        assertEquals("C", updated.getFieldValue("OPMODE"));
        // Update replaces the record, so the omitted STATUS is gone.
        assertNull(updated.getFieldValue("STATUS"));
        assertEquals(List.of("7"), values(updated.getRelatedEntities("OrderItem").getEntities(), "QUANTITY"));
    }

    @Test
    void partialUpdateChangesOnlyTheFieldsSent() throws Exception {
        create("ACME", "Widget");
        // Only ORDER_ID and STATUS are set. partialUpdate keeps CUSTOMER and the stored items, as
        // the read below confirms.
        Entity change = adapter.createEntity(header);
        change.setFieldValue("ORDER_ID", "1");
        change.setFieldValue("STATUS", "SHIPPED");
        Entity updated = await(handler -> adapter.partialUpdate(change, ctx, handler));
        assertEquals("SHIPPED", updated.getFieldValue("STATUS"));
        assertEquals("ACME", updated.getFieldValue("CUSTOMER"));
        Entity read = await(handler -> adapter.read(header, key("1"), ctx, handler));
        assertEquals(List.of("Widget"), values(read.getRelatedEntities("OrderItem").getEntities(), "PRODUCT"));
    }

    @Test
    void updateOfARecordTheGatewayDoesNotHoldWritesIt() throws Exception {
        // No order 42 exists yet. Update writes it anyway, and a read by key then finds it.
        Entity change = adapter.createEntity(header);
        change.setFieldValue("ORDER_ID", "42");
        change.setFieldValue("CUSTOMER", "Umbrella");
        Entity updated = await(handler -> adapter.update(change, ctx, handler));
        assertEquals("42", updated.getFieldValue("ORDER_ID"));
        assertEquals("Umbrella", ((Entity) await(handler -> adapter.read(header, key("42"), ctx, handler)))
                .getFieldValue("CUSTOMER"));
    }

    @Test
    void deletesARecord() throws Exception {
        create("ACME", "Widget");
        create("Globex", "Bolt");
        Entity deleted = await(handler -> adapter.delete(header, key("1"), ctx, handler));
        assertEquals("ACME", deleted.getFieldValue("CUSTOMER"));
        // A read of the deleted key resolves to null rather than failing.
        assertNull(await(handler -> adapter.read(header, key("1"), ctx, handler)));
        assertEquals(List.of("Globex"), values(readAll(header, new Criteria()), "CUSTOMER"));
    }

    @Test
    void bulkWritesWriteEveryRecord() throws Exception {
        EntityList orders = new EntityList();
        orders.addEntity(order(header, "ACME", "Widget"));
        orders.addEntity(order(header, "Globex", "Bolt"));
        // Bulk create numbers the records in list order and keeps each record's children.
        EntityList created = await(handler -> adapter.bulkCreate(orders, ctx, handler));
        assertEquals(List.of("1", "2"), values(created.getEntities(), "ORDER_ID"));
        assertEquals(List.of("Bolt"), values(created.getEntities().get(1).getRelatedEntities("OrderItem")
                .getEntities(), "PRODUCT"));

        EntityList changes = new EntityList();
        for (String id : List.of("1", "2")) {
            Entity change = adapter.createEntity(header);
            change.setFieldValue("ORDER_ID", id);
            change.setFieldValue("CUSTOMER", "Customer " + id);
            changes.addEntity(change);
        }
        // Header-only changes rename both orders, and the read by criteria confirms that the
        // change was stored.
        EntityList updated = await(handler -> adapter.bulkUpdate(changes, ctx, handler));
        assertEquals(List.of("Customer 1", "Customer 2"), values(updated.getEntities(), "CUSTOMER"));
        assertEquals(List.of("Customer 1", "Customer 2"), values(readAll(header, new Criteria()), "CUSTOMER"));
    }

    @Test
    void emptyAndMixedBulkListsAreRefused() throws Exception {
        // An empty list is refused with this exact message.
        assertEquals("Empty Enity List", failure(handler -> adapter.bulkCreate(new EntityList(), ctx, handler))
                .getMessage());
        EntityList mixed = new EntityList();
        mixed.addEntity(order(header, "ACME", "Widget"));
        // An OrderItem among headers makes the list mixed, and the bulk write refuses it.
        mixed.addEntity(adapter.createEntity(entity("OrderItem")));
        assertEquals("Entity List contains dis-similar Root Entities",
                failure(handler -> adapter.bulkUpdate(mixed, ctx, handler)).getMessage());
        EntityList unnamedFirst = new EntityList();
        // A SkyEntity built directly from the header metadata, placed first, also counts as
        // different from the order built by the adapter.
        unnamedFirst.addEntity(new SkyEntity(header));
        unnamedFirst.addEntity(order(header, "ACME", "Widget"));
        assertEquals("Entity List contains dis-similar Root Entities",
                failure(handler -> adapter.bulkCreate(unnamedFirst, ctx, handler)).getMessage());
    }

    /**
     * Builds an unsaved order with STATUS NEW and one item per product, ITEM_NO counting from 1.
     * For example, Widget and Gadget give items 1 and 2. The item metadata comes from the
     * OrderItem relation, so meta must be SkyEntityMetaData that has that relation.
     */
    private Entity order(EntityMetadata meta, String customer, String... products) {
        Entity order = adapter.createEntity(meta);
        order.setFieldValue("CUSTOMER", customer);
        order.setFieldValue("STATUS", "NEW");
        EntityList items = new EntityList();
        for (int i = 0; i < products.length; i++) {
            Entity item = adapter.createEntity(((SkyEntityMetaData) meta).getRelationshipMetadata("OrderItem")
                    .getRelatedEntityMetaData());
            item.setFieldValue("ITEM_NO", String.valueOf(i + 1));
            item.setFieldValue("PRODUCT", products[i]);
            items.addEntity(item);
        }
        order.setRelatedEntities("OrderItem", items);
        return order;
    }

    private void create(String customer, String... products) throws Exception {
        await(handler -> adapter.create(order(header, customer, products), ctx, handler));
    }

    /**
     * Reads by criteria using whatever batch context ctx holds at the time, and returns the
     * records.
     */
    private List<Entity> readAll(EntityMetadata meta, Criteria criteria) throws Exception {
        return ((EntityList) await(handler -> adapter.read(meta, criteria, ctx, handler))).getEntities();
    }

    /**
     * Applies one filter at the top level and returns the customers in the order the gateway sends
     * them.
     */
    private List<String> customers(IFilter filter) throws Exception {
        Criteria criteria = new Criteria();
        criteria.getFilters().add(filter);
        return values(readAll(header, criteria), "CUSTOMER");
    }

    private static Key key(String orderId) {
        Key key = new Key();
        key.getKeyFields().put("ORDER_ID", orderId);
        return key;
    }

    /**
     * Casts each value to String, so null stays null and a value of another type fails with a
     * ClassCastException.
     */
    private static List<String> values(List<Entity> entities, String field) {
        return entities.stream().map(entity -> (String) entity.getFieldValue(field)).collect(Collectors.toList());
    }
}
