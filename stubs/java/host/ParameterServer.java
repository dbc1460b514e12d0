// Stand-in for the parameter server that GtsAiForDtService queries: an HTTP server on 127.0.0.1 (a free port)
// answering each POSTed query {ip, className, methodSignature} with the recorded calls of that method from a
// JSON file (an array of {className, methodSignature, mockTrace}), as {"code":200,"success":true,"data":[...]}.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class ParameterServer {
    private final HttpServer server;

    private final Path records;

    public ParameterServer(Path records) throws IOException {
        this.records = records;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** host:port of the server. */
    public String getAddress() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject query = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray data = new JSONArray();
        for (Object item : JSON.parseArray(Files.readString(records))) {
            JSONObject record = (JSONObject) item;
            if (query != null && Objects.equals(record.getString("className"), query.getString("className"))
                && Objects.equals(record.getString("methodSignature"), query.getString("methodSignature"))) {
                data.add(HostExample.json("className", record.getString("className"),
                    "methodSignature", record.getString("methodSignature"), "mockTrace", record.getString("mockTrace")));
            }
        }
        byte[] body = HostExample.json("code", 200, "success", true, "data", data).toJSONString()
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
