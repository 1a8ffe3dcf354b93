// Stand-in for the gateway that the adapter reaches over HTTP and XML, which cannot be had here.
// It reads its users and schema from a data file, keeps records, media and sessions in memory and
// computes every answer from the request and that store (see ../shared/GATEWAY.md).
package stubs.gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellato.skyrest.constants.SkyConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayStandIn {

    private static final String BASE = "/sky";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Library> libraries = new LinkedHashMap<>();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Table> tables = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, Media> media = new LinkedHashMap<>();
    private final Set<String> sessions = new LinkedHashSet<>();

    /** Starts serving on 127.0.0.1 at the port (0: any free port) with the users and schema of the data file. */
    public GatewayStandIn(int port, String dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile))
                .getDocumentElement();
        for (Element user : children(root, "user")) {
            users.put(user.getAttribute("name"), user.getAttribute("password"));
        }
        for (Element libraryElement : children(root, "library")) {
            Library library = new Library(libraryElement);
            libraries.put(library.name, library);
            for (Element serviceElement : children(libraryElement, "service")) {
                Service service = new Service(serviceElement, library);
                library.services.add(service);
                services.put(service.name, service);
                for (Element tableElement : children(serviceElement, "table")) {
                    Table table = new Table(tableElement, service);
                    service.tables.add(table);
                    tables.put(table.name, table);
                    records.put(table.name, new ArrayList<>());
                    if (table.parent != null) {
                        tables.get(table.parent).children.add(table);
                    }
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println(gateway.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (Refusal e) {
            answer = error(e.status, e.getMessage());
        } catch (Exception e) {
            answer = error(400, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().putAll(answer.headers);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(BASE.length()).replaceFirst("^/", "");
        String[] parts = path.split("/", 2);
        String rest = parts.length > 1 ? parts[1] : null;
        Headers headers = exchange.getRequestHeaders();
        String method = exchange.getRequestMethod();
        if ("ping".equals(parts[0])) {
            Date now = new Date();
            return xml("<entry><ping>" + element("requestDate", new SimpleDateFormat("yyyy-MM-dd").format(now))
                    + element("requestTime", new SimpleDateFormat("HH:mm:ss").format(now)) + "</ping></entry>");
        }
        if ("logon".equals(parts[0])) {
            return logon(headers);
        }
        String token = headers.getFirst(SkyConstants.getSessionKey());
        if (token == null || !sessions.contains(token)) {
            throw new Refusal(401, "Session is missing or has expired");
        }
        switch (parts[0]) {
            case "logoff":
                sessions.remove(token);
                return xml("<entry/>");
            case "metadata":
                return metadata(rest, headers.getFirst("Host"));
            case "CRUD":
                return permissions(service(rest));
            case "media":
                return media(method, rest, headers, exchange);
            default:
                return records(service(parts[0]), method, rest, headers, exchange);
        }
    }

    // ---- session ----

    private Answer logon(Headers headers) {
        String user = headers.getFirst(SkyConstants.getUserKey());
        String password = headers.getFirst(SkyConstants.getPasswordKey());
        if (user == null || password == null || !password.equals(users.get(user))) {
            throw new Refusal(401, "Invalid user or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        String callerGroup = headers.getFirst(SkyConstants.getCallerGroupKey());
        Answer answer = xml("<entry>" + element("user", user)
                + element("callerId", headers.getFirst(SkyConstants.getCallerIdKey()))
                + (callerGroup == null ? "" : element("callerGroup", callerGroup)) + "</entry>");
        answer.headers.add(SkyConstants.ACCESS_CONTROL_EXPOSE_HEADERS, SkyConstants.getSessionKey());
        answer.headers.add(SkyConstants.getSessionKey(), token);
        return answer;
    }

    // ---- metadata ----

    private Answer metadata(String rest, String host) throws Exception {
        StringBuilder body = new StringBuilder("<entry>");
        if ("libraries".equals(rest)) {
            for (Library library : libraries.values()) {
                body.append("<library>").append(element("name", library.name)).append(element("group", library.group))
                        .append(element("services", String.valueOf(library.services.size())))
                        .append(element("description", library.description)).append("</library>");
            }
        } else if (rest != null && rest.startsWith("('library=")) {
            Library library = libraries.get(rest.substring(10, rest.length() - 2));
            if (library == null) {
                throw new Refusal(404, "No library " + rest);
            }
            for (Service service : library.services) {
                body.append("<service>").append(serviceHead(service, host, false)).append("</service>");
            }
        } else if (rest == null) {
            for (Service service : services.values()) {
                body.append("<service>").append(serviceHead(service, host, false))
                        .append(element("group", service.group)).append("</service>");
            }
        } else {
            Service service = service(rest);
            Table root = service.root();
            body.append("<service>").append(serviceHead(service, host, true)).append("<methods>")
                    .append(element("get", String.valueOf(root.read))).append(element("post", String.valueOf(root.create)))
                    .append(element("patch", String.valueOf(root.update)))
                    .append(element("delete", String.valueOf(root.delete))).append("</methods>");
            for (Table table : service.tables) {
                body.append(serialize(table.source));
            }
            body.append("</service>");
        }
        return xml(body.append("</entry>").toString());
    }

    private String serviceHead(Service service, String host, boolean full) {
        String url = "http://" + host + BASE + "/" + service.name;
        return element("name", service.name) + element("description", service.description)
                + (full ? element("library", service.library.name) + element("group", service.group) : "")
                + element("url", url) + element("metadata", "http://" + host + BASE + "/metadata/" + service.name);
    }

    private Answer permissions(Service service) {
        StringBuilder body = new StringBuilder("<CRUD>");
        for (Table table : service.tables) {
            body.append(crud(table.name, "object", table));
        }
        body.append(crud(service.name, "service", service.root()));
        return xml(body.append("</CRUD>").toString());
    }

    private String crud(String name, String type, Table table) {
        return "<" + name + ">" + element("Type", type) + element("Create", String.valueOf(table.create))
                + element("Update", String.valueOf(table.update)) + element("Read", String.valueOf(table.read))
                + element("Delete", String.valueOf(table.delete)) + "</" + name + ">";
    }

    // ---- records ----

    private Answer records(Service service, String method, String rest, Headers headers, HttpExchange exchange)
            throws Exception {
        switch (method) {
            case "GET":
                return read(service, query(exchange), headers);
            case "POST":
            case "PUT":
                boolean patch = "PATCH".equalsIgnoreCase(headers.getFirst(SkyConstants.getRequestHttpOverrideMeth()));
                List<Row> written = new ArrayList<>();
                for (Element element : children(parse(exchange), null)) {
                    written.add(write(table(service, element.getTagName()), element, null, "POST".equals(method), patch));
                }
                return xml(render(written, null, headers));
            case "DELETE":
                return delete(service, rest, headers);
            default:
                throw new Refusal(405, "Method " + method + " not allowed");
        }
    }

    private Row write(Table table, Element element, Map<String, String> parent, boolean create, boolean patch) {
        Map<String, String> sent = new LinkedHashMap<>();
        List<Element> childElements = new ArrayList<>();
        for (Element child : children(element, null)) {
            if (children(child, null).isEmpty()) {
                sent.put(child.getTagName(), child.getTextContent());
            } else {
                childElements.add(child);
            }
        }
        for (String[] link : table.links) {
            sent.put(link[1], parent.get(link[0]));
        }
        Map<String, String> stored = create ? null : find(table, sent);
        if (stored == null) {
            stored = sent;
            for (String column : table.autopopulated) {
                if (isBlank(stored.get(column))) {
                    stored.put(column, String.valueOf(nextNumber(table, column)));
                }
            }
            records.get(table.name).add(stored);
        } else {
            if (!patch) {
                Set<String> linkFields = table.linkFields();
                stored.keySet().removeIf(field -> !table.keys.contains(field) && !linkFields.contains(field));
            }
            stored.putAll(sent);
        }
        Row row = new Row(table, stored);
        for (Element child : childElements) {
            Table childTable = table(table.service, child.getTagName());
            if (!table.name.equals(childTable.parent)) {
                throw new Refusal(400, childTable.name + " is not a child of " + table.name);
            }
            row.children.add(write(childTable, child, stored, create, patch));
        }
        return row;
    }

    private Map<String, String> find(Table table, Map<String, String> fields) {
        for (Map<String, String> record : records.get(table.name)) {
            boolean match = true;
            for (String key : table.keys) {
                match &= fields.get(key) != null && fields.get(key).equals(record.get(key));
            }
            if (match) {
                return record;
            }
        }
        return null;
    }

    private long nextNumber(Table table, String column) {
        long max = 0;
        for (Map<String, String> record : records.get(table.name)) {
            try {
                max = Math.max(max, Long.parseLong(record.get(column)));
            } catch (NumberFormatException e) {
                // not a number: no bearing on the next one
            }
        }
        return max + 1;
    }

    private Answer delete(Service service, String rest, Headers headers) {
        if (rest == null || !rest.startsWith("(") || !rest.endsWith(")")) {
            throw new Refusal(400, "No record named to delete");
        }
        Table table = null;
        Map<String, String> key = new HashMap<>();
        for (String condition : rest.substring(1, rest.length() - 1).split(",")) {
            String[] nameAndValue = condition.split("=", 2);
            String[] tableAndField = nameAndValue[0].split("\\.", 2);
            table = table(service, tableAndField[0]);
            key.put(tableAndField[1], nameAndValue[1]);
        }
        Map<String, String> record = null;
        for (Map<String, String> candidate : records.get(table.name)) {
            if (candidate.entrySet().containsAll(key.entrySet())) {
                record = candidate;
            }
        }
        if (record == null) {
            throw new Refusal(404, "Record " + rest + " not found");
        }
        remove(table, record);
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(table, record));
        return xml(render(rows, null, headers));
    }

    private void remove(Table table, Map<String, String> record) {
        records.get(table.name).remove(record);
        for (Table child : table.children) {
            for (Map<String, String> childRecord : new ArrayList<>(records.get(child.name))) {
                if (linked(child, record, childRecord)) {
                    remove(child, childRecord);
                }
            }
        }
    }

    private static boolean linked(Table child, Map<String, String> parent, Map<String, String> record) {
        for (String[] link : child.links) {
            if (!Objects.equals(parent.get(link[0]), record.get(link[1]))) {
                return false;
            }
        }
        return true;
    }

    private Answer read(Service service, Map<String, String> query, Headers headers) {
        Map<String, Set<String>> select = null;
        Table top = service.root();
        if (query.containsKey("$select")) {
            select = new LinkedHashMap<>();
            for (String item : query.get("$select").split(",")) {
                String[] tableAndField = item.trim().split("\\.", 2);
                select.computeIfAbsent(tableAndField[0], name -> new LinkedHashSet<>()).add(tableAndField[1]);
            }
            top = null;
            for (String name : select.keySet()) {
                Table table = table(service, name);
                if (top == null || table.depth() < top.depth()) {
                    top = table;
                }
            }
        }
        Expression filters = query.containsKey("$filters")
                ? new FilterParser(query.get("$filters"), service.root().name).parse() : null;
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> record : records.get(top.name)) {
            if (filters == null || !Boolean.FALSE.equals(filters.test(top, record))) {
                found.add(record);
            }
        }
        if (query.containsKey("$sort")) {
            Comparator<Map<String, String>> order = null;
            for (String field : query.get("$sort").split(",")) {
                String name = field.trim().replaceFirst("^-", "");
                Comparator<Map<String, String>> next = (a, b) -> compare(a.get(name), b.get(name));
                next = field.trim().startsWith("-") ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        int count = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : found.size();
        found = found.subList(Math.min(skip, found.size()), Math.min(skip + count, found.size()));
        Headers bufferHeaders = new Headers();
        String bufferSize = headers.getFirst(SkyConstants.getRequestBufferSizeKey());
        if (bufferSize != null) {
            int size = Integer.parseInt(bufferSize);
            String sequence = headers.getFirst(SkyConstants.getRequestBufferSequenceKey());
            int start = Math.min(sequence == null ? 0 : Integer.parseInt(sequence), found.size());
            int end = Math.min(start + size, found.size());
            String bufferId = headers.getFirst(SkyConstants.getRequestBufferIdKey());
            bufferHeaders.add(SkyConstants.getHasMoreBuffersIdKey(), String.valueOf(end < found.size()));
            bufferHeaders.add(SkyConstants.getResponseBufferIdKey(),
                    bufferId == null ? UUID.randomUUID().toString() : bufferId);
            bufferHeaders.add(SkyConstants.getResponseBufferSequenceKey(), String.valueOf(end));
            bufferHeaders.add(SkyConstants.getResponseBufferSizeKey(), String.valueOf(size));
            found = found.subList(start, end);
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, String> record : found) {
            rows.add(tree(new Row(top, record), select, filters));
        }
        Answer answer = xml(render(rows, select, headers));
        answer.headers.putAll(bufferHeaders);
        return answer;
    }

    private Row tree(Row row, Map<String, Set<String>> select, Expression filters) {
        for (Table child : row.table.children) {
            if (select != null && !select.containsKey(child.name)) {
                continue;
            }
            for (Map<String, String> record : records.get(child.name)) {
                if (linked(child, row.values, record)
                        && (filters == null || !Boolean.FALSE.equals(filters.test(child, record)))) {
                    row.children.add(tree(new Row(child, record), select, filters));
                }
            }
        }
        return row;
    }

    // ---- answers with records ----

    private String render(List<Row> rows, Map<String, Set<String>> select, Headers headers) {
        StringBuilder body = new StringBuilder("<entry>");
        if ("batch".equals(headers.getFirst(SkyConstants.getRequestContentType()))) {
            Map<Table, List<Row>> byTable = new LinkedHashMap<>();
            collect(rows, byTable);
            for (Map.Entry<Table, List<Row>> entry : byTable.entrySet()) {
                Table table = entry.getKey();
                List<String> fields = fields(table, select);
                body.append('<').append(table.name).append('>').append(element("attributes", String.join("|", fields)));
                for (Row row : entry.getValue()) {
                    List<String> values = new ArrayList<>();
                    for (String field : fields) {
                        String value = row.values.getOrDefault(field, "");
                        values.add(value.contains("|") || value.contains("\"") ? "\"" + value + "\"" : value);
                    }
                    body.append(element("data", String.join("|", values)));
                }
                body.append("</").append(table.name).append('>');
            }
        } else {
            boolean flat = "false".equals(headers.getFirst(SkyConstants.getRequestNestedXML()));
            for (Row row : rows) {
                record(body, row, select, flat);
                if (row.table.binary) {
                    String name = row.values.getOrDefault(SkyConstants.BINARY_MEDIA_PARENT_NAME,
                            row.values.get(SkyConstants.BIN_MEDIA_PARENT_NAME));
                    Media item = name == null ? null : media.get(name);
                    if (item != null) {
                        body.append(fields("media", item.fields));
                    }
                }
            }
        }
        return body.append("</entry>").toString();
    }

    private void record(StringBuilder body, Row row, Map<String, Set<String>> select, boolean flat) {
        body.append('<').append(row.table.name).append('>');
        for (String field : fields(row.table, select)) {
            if (row.values.containsKey(field)) {
                body.append(element(field, row.values.get(field)));
            }
        }
        if (!flat) {
            for (Row child : row.children) {
                record(body, child, select, false);
            }
        }
        body.append("</").append(row.table.name).append('>');
        if (flat) {
            for (Row child : row.children) {
                record(body, child, select, true);
            }
        }
    }

    private static void collect(List<Row> rows, Map<Table, List<Row>> byTable) {
        for (Row row : rows) {
            byTable.computeIfAbsent(row.table, table -> new ArrayList<>()).add(row);
            collect(row.children, byTable);
        }
    }

    private static List<String> fields(Table table, Map<String, Set<String>> select) {
        Set<String> selected = select == null ? null : select.get(table.name);
        return selected == null || selected.contains("*") ? table.columns : new ArrayList<>(selected);
    }

    // ---- media ----

    private Answer media(String method, String rest, Headers headers, HttpExchange exchange) throws Exception {
        if (rest == null) {
            if (!"POST".equals(method)) {
                throw new Refusal(405, "Method " + method + " not allowed");
            }
            StringBuilder body = new StringBuilder("<entry>");
            for (Element item : children(parse(exchange), "item")) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Element field : children(item, null)) {
                    fields.put(field.getTagName(), field.getTextContent());
                }
                if (isBlank(fields.get("name"))) {
                    throw new Refusal(400, "Media name is required");
                }
                media.computeIfAbsent(fields.get("name"), name -> new Media()).fields.putAll(fields);
                body.append(fields("media", fields));
            }
            return xml(body.append("</entry>").toString());
        }
        String name = rest.replaceFirst("^\\('", "").replaceFirst("'\\)$", "");
        Media item = media.get(name);
        switch (method) {
            case "PUT":
                if (item == null) {
                    item = new Media();
                    item.fields.put("name", name);
                    media.put(name, item);
                }
                String part = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String offsetHeader = headers.getFirst(SkyConstants.getRequestMediaOffset());
                String sizeHeader = headers.getFirst(SkyConstants.getRequestMediaSize());
                int offset = offsetHeader == null ? 0 : Integer.parseInt(offsetHeader);
                int size = Math.max(offset + part.length(), sizeHeader == null ? 0 : Integer.parseInt(sizeHeader));
                item.text.setLength(size);
                item.text.replace(offset, offset + part.length(), part);
                return xml("<entry/>");
            case "GET":
                if (item == null) {
                    throw new Refusal(404, "Media " + name + " not found");
                }
                byte[] content = Base64.getDecoder().decode(item.text.toString());
                Map<String, String> query = query(exchange);
                int skip = Math.min(query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0, content.length);
                int length = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : content.length;
                byte[] slice = Arrays.copyOfRange(content, skip, Math.min(skip + length, content.length));
                Answer answer;
                if ("binary".equals(headers.getFirst(SkyConstants.getRequestRawMediaType()))) {
                    answer = new Answer(200, "application/octet-stream", slice);
                } else {
                    answer = new Answer(200, "text/plain; charset=UTF-8",
                            Base64.getEncoder().encode(slice));
                }
                answer.headers.add(SkyConstants.getResponseMediaSizeKey(), String.valueOf(content.length));
                return answer;
            case "DELETE":
                if (media.remove(name) == null) {
                    throw new Refusal(404, "Media " + name + " not found");
                }
                return xml("<entry/>");
            default:
                throw new Refusal(405, "Method " + method + " not allowed");
        }
    }

    // ---- filters ----

    private interface Expression {
        /** Whether the record of the table meets the conditions on that table; null when none is on it. */
        Boolean test(Table table, Map<String, String> record);
    }

    private static final class FilterParser {
        private final String text;
        private final String rootTable;
        private int pos;

        FilterParser(String text, String rootTable) {
            this.text = text;
            this.rootTable = rootTable;
        }

        Expression parse() {
            Expression expression = group();
            if (pos < text.length()) {
                throw new Refusal(400, "Unexpected text in filters at " + pos + ": " + text);
            }
            return expression;
        }

        private Expression group() {
            List<Expression> items = new ArrayList<>();
            boolean or = false;
            while (true) {
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    items.add(group());
                    skipSpaces();
                    expect(')');
                } else {
                    items.add(condition());
                }
                skipSpaces();
                if (pos >= text.length() || text.charAt(pos) == ')') {
                    break;
                }
                expect(',');
                if (text.startsWith("or ", pos)) {
                    or = true;
                    pos += 3;
                }
            }
            boolean anyOf = or;
            return (table, record) -> {
                Boolean result = null;
                for (Expression item : items) {
                    Boolean one = item.test(table, record);
                    if (one != null) {
                        result = result == null ? one : anyOf ? result || one : result && one;
                    }
                }
                return result;
            };
        }

        private Expression condition() {
            int open = text.indexOf('[', pos);
            int close = text.indexOf(']', open);
            if (open < 0 || close < 0) {
                throw new Refusal(400, "Bad condition in filters: " + text.substring(pos));
            }
            String name = text.substring(pos, open).trim();
            String operator = text.substring(open + 1, close).toUpperCase();
            pos = close + 1;
            StringBuilder value = new StringBuilder();
            if (pos < text.length() && text.charAt(pos) == '\'') {
                pos++;
                while (pos < text.length()) {
                    char c = text.charAt(pos++);
                    if (c == '\'' && pos < text.length() && text.charAt(pos) == '\'') {
                        pos++;
                    } else if (c == '\'') {
                        break;
                    }
                    value.append(c);
                }
            } else {
                while (pos < text.length() && text.charAt(pos) != ',' && text.charAt(pos) != ')') {
                    value.append(text.charAt(pos++));
                }
            }
            String table = name.contains(".") ? name.substring(0, name.indexOf('.')) : rootTable;
            String field = name.substring(name.indexOf('.') + 1);
            String expected = value.toString().trim();
            return (on, record) -> on.name.equals(table) ? meets(record.get(field), operator, expected) : null;
        }

        private static boolean meets(String actual, String operator, String expected) {
            String value = actual == null ? "" : actual;
            switch (operator) {
                case "EQ": return compare(value, expected) == 0;
                case "NE": return compare(value, expected) != 0;
                case "GT": return compare(value, expected) > 0;
                case "LT": return compare(value, expected) < 0;
                case "GE": return compare(value, expected) >= 0;
                case "LE": return compare(value, expected) <= 0;
                case "CN": return value.contains(expected);
                case "STARTS WITH": return value.startsWith(expected);
                case "ENDS WITH": return value.endsWith(expected);
                case "LIKE":
                    return value.matches(Arrays.stream(expected.split("%", -1)).map(Pattern::quote)
                            .collect(Collectors.joining(".*")));
                default:
                    throw new Refusal(400, "Unknown operator " + operator);
            }
        }

        private void skipSpaces() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
        }

        private void expect(char c) {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new Refusal(400, "Expected '" + c + "' in filters at " + pos + ": " + text);
            }
            pos++;
        }
    }

    /** Numbers compare as numbers, anything else as text. */
    private static int compare(String a, String b) {
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        try {
            return new BigDecimal(left).compareTo(new BigDecimal(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    // ---- helpers ----

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            throw new Refusal(404, "No service " + name);
        }
        return service;
    }

    private static Table table(Service service, String name) {
        for (Table table : service.tables) {
            if (table.name.equals(name)) {
                return table;
            }
        }
        throw new Refusal(400, "No table " + name + " in service " + service.name);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Element parse(HttpExchange exchange) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody())
                .getDocumentElement();
    }

    /** The element children of the parent, of that name or of any name when null. */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static String serialize(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    private static String fields(String name, Map<String, String> fields) {
        StringBuilder body = new StringBuilder("<" + name + ">");
        fields.forEach((field, value) -> body.append(element(field, value)));
        return body.append("</").append(name).append('>').toString();
    }

    private static String element(String name, String text) {
        String value = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Answer xml(String body) {
        return new Answer(200, "application/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message) {
        return new Answer(status, "application/xml; charset=UTF-8", ("<error>" + element("code", String.valueOf(status))
                + element("message", message) + "</error>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- model ----

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final Headers headers = new Headers();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Library {
        final String name;
        final String group;
        final String description;
        final List<Service> services = new ArrayList<>();

        Library(Element element) {
            name = element.getAttribute("name");
            group = element.getAttribute("group");
            description = element.getAttribute("description");
        }
    }

    private static final class Service {
        final String name;
        final String group;
        final String description;
        final Library library;
        final List<Table> tables = new ArrayList<>();

        Service(Element element, Library library) {
            name = element.getAttribute("name");
            group = element.getAttribute("group");
            description = element.getAttribute("description");
            this.library = library;
        }

        Table root() {
            return tables.get(0);
        }
    }

    private final class Table {
        final String name;
        final Element source;
        final Service service;
        final boolean binary;
        final boolean create;
        final boolean update;
        final boolean read;
        final boolean delete;
        final List<String> keys = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        final List<String> autopopulated = new ArrayList<>();
        final List<String[]> links = new ArrayList<>();
        final List<Table> children = new ArrayList<>();
        String parent;

        Table(Element element, Service service) {
            name = element.getAttribute("name");
            source = element;
            this.service = service;
            binary = "true".equals(element.getAttribute("binary_object"));
            create = Boolean.parseBoolean(element.getAttribute("create"));
            update = Boolean.parseBoolean(element.getAttribute("update"));
            read = Boolean.parseBoolean(element.getAttribute("read"));
            delete = Boolean.parseBoolean(element.getAttribute("delete"));
            for (Element keys : children(element, "keys")) {
                for (Element key : children(keys, "attribute")) {
                    this.keys.add(key.getAttribute("name"));
                }
            }
            for (Element column : children(element, "attribute")) {
                columns.add(column.getAttribute("name"));
                if (Boolean.parseBoolean(column.getAttribute("autopopulated"))) {
                    autopopulated.add(column.getAttribute("name"));
                }
            }
            for (Element parentElement : children(element, "parent")) {
                parent = parentElement.getAttribute("name");
                for (Element relationship : children(parentElement, "relationship")) {
                    for (Element link : children(relationship, "link")) {
                        String[] sides = link.getTextContent().trim().split("=");
                        String[] left = sides[0].split("\\.");
                        String[] right = sides[1].split("\\.");
                        links.add(left[0].equals(name) ? new String[] {right[1], left[1]}
                                : new String[] {left[1], right[1]});
                    }
                }
            }
        }

        Set<String> linkFields() {
            Set<String> fields = new LinkedHashSet<>();
            for (String[] link : links) {
                fields.add(link[1]);
            }
            return fields;
        }

        int depth() {
            return parent == null ? 0 : 1 + tables.get(parent).depth();
        }
    }

    private static final class Row {
        final Table table;
        final Map<String, String> values;
        final List<Row> children = new ArrayList<>();

        Row(Table table, Map<String, String> values) {
            this.table = table;
            this.values = values;
        }
    }

    private static final class Media {
        final Map<String, String> fields = new LinkedHashMap<>();
        final StringBuilder text = new StringBuilder();
    }
}
