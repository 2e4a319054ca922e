/*
 * Stand-in for the back office's sync endpoint, a server that can't be had here.
 * POST /executequeryAvm with the form field querys = "exec <procedure> <args>" runs the procedure on its own
 * data, seeded from stubs/backoffice/seed.xml, and answers {"msg": [rows]}; an unknown procedure gets an answer
 * without msg, as an error. Start it alone with: java -cp target/classes backoffice.SyncServer [port]
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)\\s([^>]*?)/>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=(['\"])(.*?)\\2");

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private HttpServer server;

    public SyncServer(String seedFile) throws IOException {
        store(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new SyncServer("stubs/backoffice/seed.xml").start(args.length > 0 ? Integer.parseInt(args[0]) : 5007));
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and gives the endpoint's address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/executequeryAvm", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/executequeryAvm";
    }

    public void stop() {
        server.stop(0);
    }

    /** The rows of a seeded table, or of the elements received under that name (DDS, Custxml, Acxml). */
    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String querys = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("querys=")) {
                querys = URLDecoder.decode(field.substring(7), "UTF-8");
            }
        }
        byte[] answer = exec(querys).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    synchronized String exec(String querys) {
        String[] call = querys.trim().split("\\s+", 3);
        List<String> args = arguments(call.length > 2 ? call[2] : "");
        List<Map<String, String>> rows = new ArrayList<>();
        switch (call.length > 1 ? call[1] : "") {
            case "App_SyncSchemeMaster":
                rows = above(table("SchemeMaster"), "nSchID", args.get(0));
                break;
            case "App_SyncCodeMAster":
                rows = above(table("CodeMaster"), "nSerialNo", args.get(0));
                break;
            case "App_SyncCustomerMaster":
                for (Map<String, String> customer : above(table("CustomerMaster"), "nCustId", args.get(2))) {
                    if (customer.get("nBranchId").equals(args.get(1))) {
                        rows.add(customer);
                    }
                }
                break;
            case "App_SyncAccountMaster1":
                for (Map<String, String> account : accounts(args, "O")) {
                    if (args.size() < 3 || account.get("lastvrdttm").compareTo(args.get(2)) > 0) {
                        rows.add(account);
                    }
                }
                break;
            case "App_SyncAccountMaster2":
                for (Map<String, String> account : accounts(args, "O")) {
                    rows.add(pick(account, "nAcID", "nCurBal", "Totalcredit", "lastvrdttm"));
                }
                break;
            case "App_SyncAccountMaster3":
                for (Map<String, String> account : accounts(args, "C")) {
                    rows.add(pick(account, "nAcID"));
                }
                break;
            case "App_InsertDDSScroll_new1":
                for (Map<String, String> receipt : store(args.get(0))) {
                    for (Map<String, String> account : table("AccountMaster")) {
                        if (account.get("nAcID").equals(receipt.get("nAcId"))) {
                            account.put("nCurBal", add(account.get("nCurBal"), receipt.get("nRcptAmt")));
                            account.put("Totalcredit", add(account.get("Totalcredit"), receipt.get("nRcptAmt")));
                        }
                    }
                }
                rows.add(Map.of("msg", "1"));
                break;
            case "App_InsertProvisionAccount":
                store(args.get(0));
                store(args.get(1));
                rows.add(Map.of("msg", "1"));
                break;
            default:
                return "{\"error\":\"Could not find stored procedure\"}";
        }
        StringJoiner json = new StringJoiner(",", "{\"msg\":[", "]}");
        for (Map<String, String> row : rows) {
            StringJoiner fields = new StringJoiner(",", "{", "}");
            for (Map.Entry<String, String> field : row.entrySet()) {
                fields.add(quote(field.getKey()) + ":" + quote(field.getValue()));
            }
            json.add(fields.toString());
        }
        return json.toString();
    }

    /** The agent's accounts in the branch with this status (O open, C closed). */
    private List<Map<String, String>> accounts(List<String> args, String status) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> account : table("AccountMaster")) {
            if (account.get("nColAgentID").equals(args.get(0)) && account.get("nBranchID").equals(args.get(1))
                    && account.get("cAcStatus").equals(status)) {
                rows.add(account);
            }
        }
        return rows;
    }

    private static List<Map<String, String>> above(List<Map<String, String>> table, String key, String max) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table) {
            if (Long.parseLong(row.get(key)) > Long.parseLong(max)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, String> pick(Map<String, String> row, String... keys) {
        Map<String, String> picked = new LinkedHashMap<>();
        for (String key : keys) {
            picked.put(key, row.get(key));
        }
        return picked;
    }

    private static String add(String a, String b) {
        return new BigDecimal(a).add(new BigDecimal(b)).toPlainString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Arguments split at commas; a quoted one may hold commas, and '' inside stands for '. */
    private static List<String> arguments(String text) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                arg.append(c);
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                args.add(arg.toString().trim());
                arg.setLength(0);
            } else {
                arg.append(c);
            }
        }
        args.add(arg.toString().trim());
        return args;
    }

    /** Adds each element of the XML to the table of its name, its attributes' entities read back, and gives the rows added. */
    private List<Map<String, String>> store(String xml) {
        List<Map<String, String>> rows = new ArrayList<>();
        Matcher element = ELEMENT.matcher(xml);
        while (element.find()) {
            Map<String, String> row = new LinkedHashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(element.group(2));
            while (attribute.find()) {
                row.put(attribute.group(1), attribute.group(3).replace("&#39;", "'").replace("&quot;", "\"")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
            table(element.group(1)).add(row);
            rows.add(row);
        }
        return rows;
    }
}
