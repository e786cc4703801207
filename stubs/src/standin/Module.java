package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the PLC's web module (a device, not rebuilt). It serves a folder (default
 * stubs/module) on this machine: FTP on port 21 (login sysdiag) with the folder as home, and HTTP
 * on port 80: /symbols (namespace.txt as last loaded), /read?KEY, /write?KEY=VALUE (the PLC
 * memory, 0 at start) and /unsecure/embedded/getReload (loads namespace.txt again). While
 * namespace.txt is newer than the one loaded, a read's status ends with ::::RELOAD.
 */
public class Module {

    private static File s_symbols;
    private static String s_loaded;
    private static long s_loadedTime;
    private static Map<String, String> s_memory = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        File home = new File(args.length > 0 ? args[0] : "stubs/module").getAbsoluteFile();
        s_symbols = new File(home, "namespace.txt");
        load();

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", Module::answer);
        http.start();

        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        ftp.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("sysdiag");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        ftp.getUserManager().save(user);
        ftp.createServer().start();
    }

    private static void load() throws IOException {
        s_loadedTime = s_symbols.lastModified();
        s_loaded = Files.readString(s_symbols.toPath());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = URLDecoder.decode("" + exchange.getRequestURI().getRawQuery(), "UTF-8");
        String text = null;
        if (path.equals("/unsecure/embedded/getReload")) {
            load();
            text = "Symbols reloaded";
        }
        else if (path.equals("/symbols")) {
            text = s_loaded;
        }
        else if (path.equals("/read")) {
            text = s_memory.getOrDefault(query, "0") + "\nOK" +
                   (s_symbols.lastModified() > s_loadedTime ? "::::RELOAD" : "");
        }
        else if (path.equals("/write") && query.contains("=")) {
            String[] keyValue = query.split("=", 2);
            s_memory.put(keyValue[0], keyValue[1]);
            text = "OK";
        }
        byte[] body = text == null ? new byte[0] : text.getBytes("UTF-8");
        exchange.sendResponseHeaders(text == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
