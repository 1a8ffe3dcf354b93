/*
 * Checks the connection, session and metadata side of SkyDataAdapter against the gateway.
 * Initialize copies the connection properties into the context, and login stores a session token
 * there for later calls. Explore then walks libraries, services and entities to build
 * SkyEntityMetaData with keys, relations and permissions. Failures are expected to carry the
 * gateway's own text. Other tests cover fetching details and permissions for bare entities,
 * picking services by criteria, the static input descriptions, and observer notification.
 */
package com.wellato.skyrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInputGroupMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.EntityGroupMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.model.UserProfile;
import com.wellato.skyrest.GatewayTestSupport;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;
import com.wellato.skyrest.meta.impl.SkyGroupMetaData;
import com.wellato.skyrest.meta.impl.SkyMetaDataExplorer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConnectAndExploreTest extends GatewayTestSupport {

    @Test
    void connectsPingsAndReadsTheServerTime() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty("INSTANCE_URL", gateway.getBaseUrl());
        properties.setProperty("DEFAULT_RESPONSE_ENCODING", "UTF-8");
        // Initialize resolves to the adapter itself and copies each connection property into the
        // context under the same name.
        DataAdapter initialized = await(handler -> adapter.initialize(properties, ctx, handler));
        assertEquals(adapter, initialized);
        assertEquals(gateway.getBaseUrl(), ctx.get("INSTANCE_URL"));
        assertEquals("UTF-8", ctx.get("DEFAULT_RESPONSE_ENCODING"));

        // testConnection and destroy also resolve to the adapter. The server time has to lie
        // within 5000 ms of the local clock.
        assertEquals(adapter, await(handler -> adapter.testConnection(handler, ctx)));
        Date serverTime = await(handler -> adapter.getServerCurrentTime(handler, ctx));
        assertTrue(Math.abs(serverTime.getTime() - System.currentTimeMillis()) < 5000);
        assertEquals(adapter, await(handler -> adapter.destroy(ctx, handler)));
    }

    @Test
    void initializeWithoutInstanceUrlFailsThroughTheHandler() {
        // With no INSTANCE_URL, initialize fails, and the message names the missing property.
        DataAdapterException error = failure(handler -> adapter.initialize(new ConnectionProperties(), ctx, handler));
        assertEquals("INSTANCE_URL not found in the connection property", error.getMessage());
    }

    @Test
    void signsInSendsTheTokenAndSignsOut() throws Exception {
        initialize();
        Map<String, Object> auth = credentials("alice", "secret");
        // The caller group is an extra input. When it is given, the profile echoes it, together
        // with a non-null caller id.
        auth.put(SkyConstants.getCallerGroupKey(), "sales");
        UserProfile profile = await(handler -> adapter.login(auth, ctx, handler));
        assertEquals("alice", profile.getAttribute("user"));
        assertEquals("sales", profile.getAttribute("callerGroup"));
        assertNotNull(profile.getAttribute("callerId"));
        // Login leaves the token in the context's session tokens under the SkyConstants session
        // key, and later calls with the same ctx use that context.
        assertNotNull(ctx.getSessionTokens().get(SkyConstants.getSessionKey()));

        // Exploring straight after login returns the two libraries in the gateway data.
        List<Metadata> libraries = await(handler -> adapter.getMetaDataExplorer().explore(ctx, null, handler));
        assertEquals(2, libraries.size());

        await(handler -> adapter.logout(ctx, handler));
        // A second logout finds no session, and the gateway's message reaches the caller
        // unchanged.
        assertEquals("Session is missing or has expired", failure(handler -> adapter.logout(ctx, handler)).getMessage());
    }

    @Test
    void aWrongPasswordFailsWithTheGatewaysMessage() throws Exception {
        initialize();
        // A rejected login surfaces the gateway's text as the exception message.
        DataAdapterException error = failure(handler -> adapter.login(credentials("alice", "wrong"), ctx, handler));
        assertEquals("Invalid user or password", error.getMessage());
    }

    @Test
    void exploresLibrariesServicesAndEntities() throws Exception {
        signIn();
        List<Metadata> libraries = await(handler -> adapter.getMetaDataExplorer().explore(ctx, null, handler));
        // The libraries arrive as Reference and then Sales, so index 1 is the Sales library that
        // the next call explores.
        assertEquals(List.of("Reference", "Sales"), names(libraries));
        assertEquals("Library", ((EntityGroupMetadata) libraries.get(1)).getGroupType());
        List<Metadata> services = await(handler -> adapter.getMetaDataExplorer().explore(ctx, null, libraries.get(1),
                handler));
        assertEquals(List.of("Orders"), names(services));
        assertEquals("Service", ((EntityGroupMetadata) services.get(0)).getGroupType());
        List<Metadata> entities = await(handler -> adapter.getMetaDataExplorer().explore(ctx, null, services.get(0),
                handler));
        // The media entity is listed next to the three record entities of the Orders service.
        assertEquals(List.of("ItemNote", "OrderHeader", "OrderItem", "media"), names(entities));

        SkyEntityMetaData header = (SkyEntityMetaData) find(entities, "OrderHeader");
        assertEquals("Orders", header.getServiceName());
        assertEquals(List.of("AMOUNT", "BINARY_NAME", "CHANGED_AT", "CUSTOMER", "DELETED", "GUID", "ORDER_ID", "STATUS"),
                names(header.getFieldMetaData()));
        // ORDER_ID is the only key. DELETED is marked as the soft-delete field and CHANGED_AT as
        // the last-modified field. The header is one-to-many to its items and many-to-one to
        // media.
        assertEquals(List.of("ORDER_ID"), names(header.getPrimaryKeyMetaData()));
        assertEquals("DELETED", header.getSoftDeleteFieldMetadata().getName());
        assertEquals("CHANGED_AT", header.getLastModifiedTimestampFieldMetadata().getName());
        assertEquals(RelationType.ONE_TO_MANY, header.getRelationshipMetadata("OrderItem").getRelationType());
        assertEquals(RelationType.MANY_TO_ONE, header.getRelationshipMetadata("media").getRelationType());

        SkyEntityMetaData note = (SkyEntityMetaData) find(entities, "ItemNote");
        // ItemNote hangs from two parents. sQuery lists the parent key fields as Entity.FIELD
        // joined by commas, and fMap maps each of its own key fields to one of those entries, for
        // example ITEM_NO to OrderItem.ITEM_NO.
        assertEquals("OrderHeader.ORDER_ID,OrderItem.ORDER_ID", note.getsQuery());
        assertEquals(Map.of("ORDER_ID", "OrderHeader.ORDER_ID", "ITEM_NO", "OrderItem.ITEM_NO"), note.getfMap());

        // The flags are compared in the order create, update, read, delete. The header allows all
        // four, items allow all but delete, and notes are read-only.
        assertPermissions(header.getPermission(), true, true, true, true);
        assertPermissions(((SkyEntityMetaData) find(entities, "OrderItem")).getPermission(), true, true, true, false);
        assertPermissions(note.getPermission(), false, false, true, false);
        // Following the relations reaches the same permissions. The item reached from the header
        // is qualified with its service name, and its first relation leads to the read-only note.
        SkyEntityMetaData item = (SkyEntityMetaData) header.getRelationshipMetadata("OrderItem").getRelatedEntityMetaData();
        assertEquals("Orders.OrderItem", item.getQualifiedName());
        assertPermissions(((SkyEntityMetaData) item.getRelationships().get(0).getRelatedEntityMetaData()).getPermission(),
                false, false, true, false);
    }

    @Test
    void fetchesDetailsAndPermissionsOfEachEntity() throws Exception {
        signIn();
        SkyEntityMetaData stored = new SkyEntityMetaData();
        stored.setEntityName("ItemNote");
        stored.setServiceName("Orders");
        SkyEntityMetaData note = (SkyEntityMetaData) await(
                handler -> adapter.getMetaDataExplorer().fetchDetails(ctx, stored, handler));
        assertEquals("ItemNote", note.getName());
        assertEquals(List.of("NOTE_NO"), names(note.getPrimaryKeyMetaData()));
        assertPermissions(note.getPermission(), false, false, true, false);
        assertEquals(List.of("NOTE_NO"), names(stored.getPrimaryKeyMetaData()));

        // Two bare entities are built here, so that permissions for both come back from a single
        // call.
        List<EntityMetadata> entities = new ArrayList<>();
        for (String name : List.of("OrderItem", "OrderHeader")) {
            SkyEntityMetaData entity = new SkyEntityMetaData();
            entity.setEntityName(name);
            entity.setServiceName("Orders");
            entities.add(entity);
        }
        SkyMetaDataExplorer explorer = (SkyMetaDataExplorer) adapter.getMetaDataExplorer();
        // fetchPermissions is only reachable through the concrete explorer type, and it writes the
        // flags into the given entities in place.
        await(handler -> explorer.fetchPermissions(ctx, entities, handler));
        assertPermissions(((SkyEntityMetaData) entities.get(0)).getPermission(), true, true, true, false);
        assertPermissions(((SkyEntityMetaData) entities.get(1)).getPermission(), true, true, true, true);
    }

    @Test
    void exploresTheEntitiesOfTheServicesThatMeetTheCriteria() throws Exception {
        signIn();
        Criteria criteria = new Criteria();
        // The filter picks services by name. Only the Customers service matches, and its single
        // entity Customer is listed.
        criteria.getFilters().add(new Filter("name", Filter.FilterType.EQ, "Customers"));
        List<EntityMetadata> entities = await(handler -> adapter.getMetaDataExplorer().exploreEntities(ctx, criteria,
                handler));
        assertEquals(List.of("Customer"), names(entities));
        Criteria quoted = new Criteria();
        // An apostrophe in the filter value yields an empty list, not an error.
        quoted.getFilters().add(new Filter("description", Filter.FilterType.EQ, "Customer's"));
        assertEquals(List.of(), await(handler -> adapter.getMetaDataExplorer().exploreEntities(ctx, quoted, handler)));
        // With no filter, the entities of every service come back, four in all, and media is not
        // among them.
        assertEquals(List.of("Customer", "ItemNote", "OrderHeader", "OrderItem"),
                names(await(handler -> adapter.getMetaDataExplorer().exploreEntities(ctx, new Criteria(), handler))));
    }

    @Test
    void exploringAGroupOfAnotherTypeFailsBeforeAnyRequest() throws Exception {
        signIn();
        // A group typed Group is refused. The message embeds the type followed by a tab character.
        SkyGroupMetaData group = new SkyGroupMetaData("Business");
        group.setGroupType("Group");
        DataAdapterException error = failure(handler -> adapter.getMetaDataExplorer().explore(ctx, null, group, handler));
        assertEquals("Group Type Group\t not supported", error.getMessage());
    }

    @Test
    void describesTheConnectionAndLoginInputs() {
        // The input descriptions need neither initialize nor login, and none is done in this test.
        ConnectionInputGroupMetadata basic = (ConnectionInputGroupMetadata) adapter.getMetaDataExplorer()
                .getConnectionInputMetadata().getConnectionInputs().get(0);
        assertEquals("Basic", basic.getName());
        ConnectionInputPropertyMetadata instanceUrl = (ConnectionInputPropertyMetadata) basic.getConnectionInputs().get(0);
        assertEquals("INSTANCE_URL", instanceUrl.getName());
        assertTrue(instanceUrl.isRequired());
        List<Object> login = adapter.getMetaDataExplorer().getLoginInputMetadata().getConnectionInputs();
        assertEquals(SkyConstants.getUserKey(), ((ConnectionInputPropertyMetadata) login.get(0)).getName());
        // The login inputs start with the user key, and the fourth input is optional.
        assertFalse(((ConnectionInputPropertyMetadata) login.get(3)).isRequired());
    }

    @Test
    void everyObserverHearsEvenWhenOneThrows() {
        // The first observer throws, yet the second still receives the event. Once unregistered,
        // the listener hears nothing more, so the count stays at one.
        List<DataAdapterEvent> heard = new ArrayList<>();
        DataAdapterEventObserver listener = heard::add;
        adapter.register(event -> {
            throw new IllegalStateException("observer failed");
        });
        adapter.register(listener);
        DataAdapterEvent event = new DataAdapterEvent();
        adapter.notify(event);
        assertEquals(List.of(event), heard);
        adapter.unregister(listener);
        adapter.notify(new DataAdapterEvent());
        assertEquals(1, heard.size());
    }

    /**
     * Compares all four flags as one list, so a failure shows the whole set at once.
     */
    private static void assertPermissions(EntityPermissions permissions, boolean create, boolean update, boolean read,
            boolean delete) {
        assertEquals(List.of(create, update, read, delete), List.of(permissions.isCreatable(),
                permissions.isUpdatable(), permissions.isReadable(), permissions.isDeletable()));
    }

    /**
     * Names are kept in the order the list holds them, so the asserts also check the order.
     */
    private static List<String> names(List<? extends Metadata> metadata) {
        return metadata.stream().map(Metadata::getName).collect(Collectors.toList());
    }
}
