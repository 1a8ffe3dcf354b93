// Stand-in for the host integration platform that loads the adapter: it does the host's part of one
// session against a gateway and prints what comes back. Arguments: INSTANCE_URL, user, password.
package stubs.host;

import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.UserProfile;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.wellato.skyrest.constants.SkyConstants;
import com.wellato.skyrest.entity.SkyEntity;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class ExampleHost {

    /** One call of the adapter, answering through the handler it is given. */
    @SuppressWarnings("rawtypes")
    public interface Call {
        void start(AsyncHandler handler) throws Exception;
    }

    /** Makes the call and waits for its answer, taken as the type the caller expects; an error answer is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Call call) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        call.start(new AsyncHandler<Object>() {
            @Override
            public void onSuccess(Object response, Context context) {
                answer.complete(response);
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
                answer.completeExceptionally(exception);
            }
        });
        try {
            return (T) answer.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public static void main(String[] args) throws Exception {
        SkyDataAdapter adapter = new SkyDataAdapter();
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty("INSTANCE_URL", args[0]);
        Context ctx = new Context();
        await(handler -> adapter.initialize(properties, ctx, handler));

        Map<String, Object> auth = new HashMap<>();
        auth.put(SkyConstants.getUserKey(), args[1]);
        auth.put(SkyConstants.getPasswordKey(), args[2]);
        UserProfile profile = await(handler -> adapter.login(auth, ctx, handler));
        System.out.println("Signed in: " + profile.getAttributes());

        MetadataExplorer explorer = adapter.getMetaDataExplorer();
        List<Metadata> libraries = await(handler -> explorer.explore(ctx, null, handler));
        System.out.println("Libraries: " + names(libraries));
        Metadata library = find(libraries, "Sales");
        List<Metadata> services = await(handler -> explorer.explore(ctx, null, library, handler));
        System.out.println("Services of " + library.getName() + ": " + names(services));
        Metadata service = find(services, "Orders");
        List<Metadata> entities = await(handler -> explorer.explore(ctx, null, service, handler));
        System.out.println("Entities of " + service.getName() + ": " + names(entities));

        SkyEntityMetaData header = (SkyEntityMetaData) find(entities, "OrderHeader");
        Entity order = adapter.createEntity(header);
        order.setFieldValue("CUSTOMER", "ACME");
        order.setFieldValue("AMOUNT", "120.50");
        Entity item = adapter.createEntity(header.getRelationshipMetadata("OrderItem").getRelatedEntityMetaData());
        item.setFieldValue("ITEM_NO", "1");
        item.setFieldValue("PRODUCT", "Widget");
        item.setFieldValue("QUANTITY", "3");
        EntityList items = new EntityList();
        items.addEntity(item);
        order.setRelatedEntities("OrderItem", items);
        Entity created = await(handler -> adapter.create(order, ctx, handler));
        System.out.println("Created: " + created + " with items " + ((SkyEntity) created).getRelatedEntityList());

        Criteria criteria = new Criteria();
        criteria.getFilters().add(new Filter("ORDER_ID", Filter.FilterType.EQ,
                created.getFieldValue("ORDER_ID").toString()));
        criteria.getExpandTree().getChildren().add(new TreeNode<>("OrderItem"));
        EntityList read = await(handler -> adapter.read(header, criteria, ctx, handler));
        for (Entity record : read.getEntities()) {
            System.out.println("Read back: " + record + " with items " + ((SkyEntity) record).getRelatedEntityList());
        }

        await(handler -> adapter.logout(ctx, handler));
        await(handler -> adapter.destroy(ctx, handler));
        System.out.println("Signed out");
    }

    private static String names(List<Metadata> metadata) {
        StringBuilder names = new StringBuilder();
        for (Metadata node : metadata) {
            names.append(names.length() == 0 ? "" : ", ").append(node.getName());
        }
        return names.toString();
    }

    private static Metadata find(List<Metadata> metadata, String name) {
        for (Metadata node : metadata) {
            if (name.equals(node.getName())) {
                return node;
            }
        }
        throw new IllegalStateException(name + " not found");
    }

    private ExampleHost() {
    }
}
