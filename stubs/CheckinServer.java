// Stands in for the check-in API that apiBase names, which can't be had here. Listens on 127.0.0.1:
// POST /auth/checkin/<token> answers 200 for a token it was started with and prints that check-in,
// 404 for any other token; another method answers 405.
// Start: java stubs/CheckinServer.java <port> <token>...
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

public class CheckinServer {
    public static void main(String[] args) throws Exception {
        List<String> tokens = List.of(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/auth/checkin/", exchange -> {
            String token = exchange.getRequestURI().getPath().substring("/auth/checkin/".length());
            int status = !"POST".equals(exchange.getRequestMethod()) ? 405 : tokens.contains(token) ? 200 : 404;
            if (status == 200) System.out.println("Check-in received for token " + token);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Check-in API stand-in listening on http://127.0.0.1:" + args[0]);
    }
}
