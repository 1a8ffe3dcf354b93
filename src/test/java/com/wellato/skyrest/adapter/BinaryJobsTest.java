/*
 * Exercises SkyBinaryAdapter against the gateway. Each test starts signed in, with media doc1
 * first created from a draft and then updated to CONTENT, so every read must see the second
 * upload. The first test walks the read forms in turn (base64, whole stream, one byte range, paged
 * stream), then delete, then a name containing a space. The other tests cover building
 * BinaryContent from each source kind, records that carry their media as binary entities, and
 * deleting media through the entity side of the adapter.
 */
package com.wellato.skyrest.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.BinaryContent;
import com.wellato.adapter.model.BinaryContextParamType;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.ByteRange;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.skyrest.GatewayTestSupport;
import com.wellato.skyrest.entity.SkyEntity;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryJobsTest extends GatewayTestSupport {

    /**
     * These are 43 single-byte characters, so byte offsets equal character offsets, which the
     * range and paging checks rely on.
     */
    private static final byte[] CONTENT = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);

    private SkyBinaryAdapter binary;

    @BeforeEach
    void signInAndUpload() throws Exception {
        signIn();
        binary = (SkyBinaryAdapter) adapter.getBinaryAdapter();
        // Create and then update the same name. The reads below only pass if the update replaced
        // the draft.
        upload("doc1", "first draft".getBytes(StandardCharsets.UTF_8), true);
        upload("doc1", CONTENT, false);
    }

    @Test
    void uploadsReadsAndDeletesBinaryContent() throws Exception {
        // A null request type yields base64 content, and the binary context gives the length in
        // bytes, here 43.
        BinaryField asBase64 = await(handler -> binary.read(field("doc1", null), ctx, handler));
        assertEquals(Base64.getEncoder().encodeToString(CONTENT), asBase64.getContent().getBase64Content());
        assertEquals(BigInteger.valueOf(CONTENT.length), asBase64.getBinaryContext().get(BinaryContextParamType.CONTENT_LENGTH));

        BinaryField asStream = await(handler -> binary.read(field("doc1", BinaryContent.BINARY_CONTENT_TYPE.STREAM),
                ctx, handler));
        assertArrayEquals(CONTENT, asStream.getContent().getStreamingContent().readAllBytes());

        BinaryField range = field("doc1", BinaryContent.BINARY_CONTENT_TYPE.STREAM);
        // The range is inclusive at both ends: bytes 4 through 8 are q, u, i, c, k, which is five
        // bytes.
        ByteRange quick = new ByteRange(BigInteger.valueOf(4), BigInteger.valueOf(8));
        range.getByteRange().add(quick);
        await(handler -> binary.read(range, ctx, handler));
        assertEquals("quick", new String(range.getContent().getStreamingContent().readAllBytes(), StandardCharsets.UTF_8));
        // The binary context reports back the range that was actually served.
        assertEquals(quick, range.getBinaryContext().get(BinaryContextParamType.SERVED_BYTE_RANGE));

        // With a page size of 16 over 43 bytes, the pages hold 16, 16 and 11 bytes. The short last
        // page clears isMorePagesAvailable and ends the loop.
        PaginationBatchContext pages = new PaginationBatchContext(16);
        ctx.setBatchContext(pages);
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        do {
            BinaryField page = await(handler -> binary.read(field("doc1", BinaryContent.BINARY_CONTENT_TYPE.STREAM),
                    ctx, handler));
            downloaded.write(page.getContent().getStreamingContent().readAllBytes());
        } while (pages.isMorePagesAvailable());
        // After pages at offsets 0 and 16 the pointer reached 32, and the short page read from 32
        // leaves it there instead of moving it past the end.
        assertEquals("32", pages.getBatchPointer());
        assertArrayEquals(CONTENT, downloaded.toByteArray());

        // Drops paging so that the delete and the reads after it act on the whole media.
        ctx.setBatchContext(null);
        await(handler -> binary.delete(field("doc1", null), ctx, handler));
        // A read after delete fails, and the gateway's message names the missing media.
        DataAdapterException gone = failure(handler -> binary.read(field("doc1", null), ctx, handler));
        assertTrue(gone.getMessage().contains("Media doc1 not found"));

        // Repeats create, read and delete with a name that contains a space, to check that such a
        // name works for each operation.
        upload("draft notes", CONTENT, true);
        BinaryField spaced = await(handler -> binary.read(field("draft notes", null), ctx, handler));
        assertEquals(Base64.getEncoder().encodeToString(CONTENT), spaced.getContent().getBase64Content());
        await(handler -> binary.delete(field("draft notes", null), ctx, handler));
        assertTrue(failure(handler -> binary.read(field("draft notes", null), ctx, handler)).getMessage()
                .contains("Media draft notes not found"));
    }

    @Test
    void createsBinaryContentOfEachKind(@TempDir Path folder) throws Exception {
        String base64 = Base64.getEncoder().encodeToString(CONTENT);
        // Each input form converts to the other: base64 in gives a stream out, and a stream in
        // gives base64 out.
        assertArrayEquals(CONTENT, binary.createBinaryContent(base64, BinaryContent.BINARY_CONTENT_TYPE.BASE_64)
                .getStreamingContent().readAllBytes());
        assertEquals(base64, binary.createBinaryContent(new ByteArrayInputStream(CONTENT),
                BinaryContent.BINARY_CONTENT_TYPE.STREAM).getBase64Content());
        // A URL source is read through its file URI, and its bytes come back as the same base64.
        Path file = Files.write(folder.resolve("content.txt"), CONTENT);
        assertEquals(base64, binary.createBinaryContent(file.toUri().toString(), BinaryContent.BINARY_CONTENT_TYPE.URL)
                .getBase64Content());
        // The handler goes unused here, because the refusal of a null type comes from
        // createBinaryContent itself.
        assertEquals("Invalid Binary Content Type", failure(handler -> binary.createBinaryContent(base64, null))
                .getMessage());
    }

    @Test
    void recordsComeBackWithTheirMediaAsBinaryEntities() throws Exception {
        SkyEntityMetaData header = entity("OrderHeader");
        Entity order = adapter.createEntity(header);
        order.setFieldValue("CUSTOMER", "ACME");
        order.setFieldValue("BINARY_NAME", "doc1");
        // BINARY_NAME links the new order to media doc1, which was uploaded before the test.
        await(handler -> adapter.create(order, ctx, handler));

        Key key = new Key();
        key.getKeyFields().put("ORDER_ID", "1");
        // A read by key returns the media named in BINARY_NAME as a binary entity rather than a
        // related entity, so the related list stays empty.
        SkyEntity byKey = await(handler -> adapter.read(header, key, ctx, handler));
        assertEquals("ACME", byKey.getFieldValue("CUSTOMER"));
        assertEquals(List.of("doc1"), mediaNames(byKey));
        assertTrue(byKey.getRelatedEntityList().isEmpty());

        // A read by criteria attaches the same media to the record in its result list.
        EntityList byCriteria = await(handler -> adapter.read(header, new Criteria(), ctx, handler));
        assertEquals(1, byCriteria.getEntities().size());
        assertEquals(List.of("doc1"), mediaNames((SkyEntity) byCriteria.getEntities().get(0)));
    }

    @Test
    void deletingTheMediaEntityRemovesTheMediaByName() throws Exception {
        SkyEntityMetaData media = entity("media");
        Key key = new Key();
        key.getKeyFields().put("name", "doc1");
        // The media entity's key field is name. Delete returns an entity holding that name and
        // removes the stored content with it.
        Entity deleted = await(handler -> adapter.delete(media, key, ctx, handler));
        assertEquals("doc1", deleted.getFieldValue("name"));
        assertTrue(failure(handler -> binary.read(field("doc1", null), ctx, handler)).getMessage()
                .contains("not found"));

        // An empty key is refused inside delete itself, so no handler is needed and assertThrows
        // catches the exception directly.
        DataAdapterException blank = assertThrows(DataAdapterException.class,
                () -> adapter.delete(media, new Key(), ctx, null));
        assertEquals("Binary Entity Name can not be null...", blank.getMessage());
    }

    /**
     * Uploads the bytes as base64. Clearing the batch context before and after keeps the upload
     * outside any paging set by the caller and leaves none behind.
     */
    private void upload(String name, byte[] content, boolean create) throws Exception {
        BinaryField field = field(name, null);
        field.setContent(binary.createBinaryContent(Base64.getEncoder().encodeToString(content),
                BinaryContent.BINARY_CONTENT_TYPE.BASE_64));
        ctx.setBatchContext(null);
        if (create) {
            await(handler -> binary.create(field, ctx, null, handler));
        } else {
            await(handler -> binary.update(field, ctx, null, handler));
        }
        ctx.setBatchContext(null);
    }

    /**
     * Addresses the media only by its name attribute, and passes the request type through as
     * given, null included.
     */
    private static BinaryField field(String name, BinaryContent.BINARY_CONTENT_TYPE requestType) {
        BinaryField field = new BinaryField();
        field.getAttributes().put("name", name);
        field.setRequestType(requestType);
        return field;
    }

    /**
     * Collects each binary entity's name attribute, in list order.
     */
    private static List<Object> mediaNames(SkyEntity entity) {
        return entity.getBinaryEntities().stream().map(media -> media.getAttributes().get("name")).toList();
    }
}
