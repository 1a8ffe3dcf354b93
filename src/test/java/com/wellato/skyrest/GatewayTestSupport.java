/*
 * Base class for the adapter tests. Before every test it builds a new gateway, adapter and
 * context, and after every test it tears them down, so no session or stored record carries over.
 * The helpers turn the adapter's handler-based calls into blocking ones through ExampleHost.await,
 * so a test reads a result, or catches a failure, on the next line. The usual order is initialize,
 * then login, then explore, and signIn and entity chain those steps for subclasses.
 */
package com.wellato.skyrest;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.gateway.GatewayStandIn;
import stubs.host.ExampleHost;
import stubs.host.ExampleHost.Call;

/**
 * Starts a fresh gateway stand-in for each test and drives SkyDataAdapter as the host does.
 */
public abstract class GatewayTestSupport {

    /**
     * All three fields are reassigned before each test method, so tests never share an adapter, a
     * session or data.
     */
    protected GatewayStandIn gateway;
    protected SkyDataAdapter adapter;
    protected Context ctx;

    @BeforeEach
    void startGateway() throws Exception {
        gateway = new GatewayStandIn(0, "stubs/gateway-data.xml");
        adapter = new SkyDataAdapter();
        ctx = new Context();
    }

    @AfterEach
    void stopGateway() {
        // Releases the adapter's async client first, then stops the gateway, so neither stays
        // running after the test.
        adapter.getAsyncClient().destroy();
        gateway.stop();
    }

    /**
     * Blocks until the call reports and returns its result as whatever type the caller assigns it
     * to. Because failure relies on it, an exception reported by the call comes out of this
     * method.
     */
    protected static <T> T await(Call call) throws Exception {
        return ExampleHost.await(call);
    }

    /**
     * Expects a DataAdapterException and returns it so the test can check its message. Any other
     * outcome, including success, fails the test through assertThrows.
     */
    protected static DataAdapterException failure(Call call) {
        return assertThrows(DataAdapterException.class, () -> await(call));
    }

    /**
     * Sets only INSTANCE_URL, pointing the adapter at this test's gateway. Login and explore need
     * this to have completed first.
     */
    protected void initialize() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty("INSTANCE_URL", gateway.getBaseUrl());
        await(handler -> adapter.initialize(properties, ctx, handler));
    }

    /**
     * Builds the map shape that login takes, keyed by the SkyConstants user and password keys. The
     * map is mutable, so callers may add keys such as the caller group.
     */
    protected static Map<String, Object> credentials(String user, String password) {
        Map<String, Object> auth = new HashMap<>();
        auth.put(SkyConstants.getUserKey(), user);
        auth.put(SkyConstants.getPasswordKey(), password);
        return auth;
    }

    /**
     * Signs in with the credentials the gateway data accepts. A wrong password fails instead, as
     * ConnectAndExploreTest shows.
     */
    protected void signIn() throws Exception {
        initialize();
        await(handler -> adapter.login(credentials("alice", "secret"), ctx, handler));
    }

    /** The entities of the service, as explore gives them. */
    protected List<Metadata> explore(String library, String service) throws Exception {
        // Makes three explore calls, one per tree level. Without a parent the explorer lists the
        // libraries, and each later call takes the node found by name in the previous list.
        List<Metadata> libraries = await(handler -> adapter.getMetaDataExplorer().explore(ctx, null, handler));
        List<Metadata> services = await(handler -> adapter.getMetaDataExplorer().explore(ctx, null,
                find(libraries, library), handler));
        return await(handler -> adapter.getMetaDataExplorer().explore(ctx, null, find(services, service), handler));
    }

    /**
     * Explores from the top again on every call, so each lookup costs three explore calls. The
     * lookup stays limited to the Orders service of the Sales library.
     */
    protected SkyEntityMetaData entity(String name) throws Exception {
        return (SkyEntityMetaData) find(explore("Sales", "Orders"), name);
    }

    /**
     * Matches the name exactly and takes the first hit. With no match, orElseThrow throws
     * NoSuchElementException, which fails the calling test.
     */
    protected static Metadata find(List<? extends Metadata> metadata, String name) {
        return metadata.stream().filter(node -> name.equals(node.getName())).findFirst().orElseThrow();
    }
}
