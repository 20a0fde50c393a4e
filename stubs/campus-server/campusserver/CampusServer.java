// Local replacement of the campus server for tests and the start: a JDK HttpServer on 127.0.0.1 at the port in the
// system property http.proxyPort. The JVM's HTTP proxy points there, so every request of the app to
// http://203.0.113.x/hicampus/... arrives here and Campus answers it from campus-data.json and what the app sent.
package campusserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public final class CampusServer {

    /** One request the server received. */
    public static final class Request {
        public final String method;
        /** The path after /hicampus/, e.g. "rest/device/add". */
        public final String path;
        public final Map<String, String> query;
        /** The keys of a JSON body (nested values as JSON text), or the string fields of a multipart body. */
        public final Map<String, String> body;
        /** The names of the file parts of a multipart body. */
        public final List<String> files;
        /** The user of the session token the request sent, or null. */
        public final String user;

        @SuppressWarnings("unchecked")
        Request(Map<String, Object> m) {
            method = (String) m.get("method");
            path = (String) m.get("path");
            query = (Map<String, String>) m.get("query");
            body = (Map<String, String>) m.get("body");
            files = (List<String>) m.get("files");
            user = (String) m.get("user");
        }

        @Override
        public String toString() {
            return method + " " + path + " query=" + query + " body=" + body + " files=" + files + " user=" + user;
        }
    }

    /** What the running server offers; JDK types only, so it works across class loaders. */
    public interface ControlMBean {
        void reset();

        void endSessions();

        void failNext(String path);

        List<Map<String, Object>> requests();
    }

    // Robolectric may load this class once per sandbox; the running server is registered with the platform
    // MBean server, so every copy of the class reaches the one server instead of binding the port again.
    private static final ObjectName NAME;

    static {
        try {
            NAME = new ObjectName("campusserver:type=CampusServer");
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    private CampusServer() {
    }

    /** Starts the server once per JVM (daemon threads) with the starting data. */
    public static synchronized void start() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        if (mbs.isRegistered(NAME)) {
            return;
        }
        Integer port = Integer.getInteger("http.proxyPort");
        if (port == null) {
            throw new IllegalStateException("system property http.proxyPort is not set");
        }
        Campus campus = new Campus();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", campus::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "campus-server");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread takes the daemon flag of the thread that starts the server
            Thread starter = new Thread(server::start, "campus-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            mbs.registerMBean(new StandardMBean(campus, ControlMBean.class), NAME);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException | JMException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reloads the starting data; forgets sessions, stored posts, uploads and the request log. */
    public static synchronized void reset() {
        call("reset");
    }

    /** Forgets all login sessions: the next protected request answers errcode 9003. */
    public static synchronized void endSessions() {
        call("endSessions");
    }

    /** The next request to path (e.g. "rest/biz/freshmen/baseInfo/get") answers HTTP 500. */
    public static synchronized void failNext(String path) {
        try {
            start();
            ManagementFactory.getPlatformMBeanServer().invoke(NAME, "failNext", new Object[]{path}, new String[]{String.class.getName()});
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests received since the start or the last reset, oldest first. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Request> requests() {
        List<Request> list = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) call("requests")) {
            list.add(new Request(m));
        }
        return Collections.unmodifiableList(list);
    }

    private static Object call(String operation) {
        start();
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(NAME, operation, null, null);
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }
}
