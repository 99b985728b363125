// Stand-in for the company's client server, to run the app and its tests on this machine. It answers
// GET /api/muestraCliente/get?tel=<number>&webid=<webid> from a tab-separated data file whose first line
// names the columns: webid, then JsonDatos's fields. Start it with: java stubs/ServidorClientes.java <port> <data file>
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServidorClientes {
    private static final Set<String> NUMERICOS = Set.of("num_fuera_plazo", "num_plazo", "fuera_plazo", "en_plazo");

    public static void main(String[] args) throws Exception {
        List<String> lineas = Files.readAllLines(Path.of(args[1]));
        List<String> campos = List.of(lineas.get(0).split("\t"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/muestraCliente/get", exchange -> {
            Map<String, String> query = new HashMap<>();
            String q = exchange.getRequestURI().getQuery();
            for (String par : (q == null ? "" : q).split("&")) {
                String[] kv = par.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String respuesta = "{\"status\":\"desconocido\"}";
            for (String linea : lineas.subList(1, lineas.size())) {
                String[] valores = linea.split("\t");
                if (!valores[0].equals(query.get("webid"))
                        || !valores[campos.indexOf("telefono")].equals(query.get("tel"))) continue;
                StringBuilder result = new StringBuilder();
                for (int i = 1; i < campos.size(); i++) {
                    String valor = NUMERICOS.contains(campos.get(i)) ? valores[i]
                            : '"' + valores[i].replace("\\", "\\\\").replace("\"", "\\\"") + '"';
                    result.append(result.length() == 0 ? "" : ",").append('"').append(campos.get(i)).append("\":").append(valor);
                }
                respuesta = "{\"status\":\"ok\",\"result\":{" + result + "}}";
            }
            byte[] body = respuesta.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
