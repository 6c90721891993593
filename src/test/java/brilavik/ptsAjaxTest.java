/*
 * Tests ptsAjax against an HTTP server on the loopback address. The test class is its own
 * delegate, and each callback is logged as a short string in events, so the assertions check both
 * the order of the callbacks and the tag they carry. The server reads the request body as a
 * Java-serialized list of maps, so a successful test also shows that ptsAjax posts its list in
 * that form.
 */
package brilavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ptsAjaxTest implements ptsAjax.ptsAjaxDelegate {
    /**
     * Callbacks are appended in the order they arrive; a new instance, and so an empty list, is
     * made for each test.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String url;

    public void http_Begin(int tag) { events.add("begin " + tag); }
    public void http_Success(String str, int tag) { events.add("success " + str + " " + tag); }
    public void http_error(String str, int tag) { events.add("error " + tag); }
    public void http_complete(int tag) { events.add("complete " + tag); }

    @Before
    public void serve() throws Exception {
        //answers with the name of the first posted entry, a thousand times: longer than one read
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String answer;
            try {
                List<Map<String, String>> posted = (List<Map<String, String>>) new ObjectInputStream(exchange.getRequestBody()).readObject();
                answer = "hello " + posted.get(0).get("name").repeat(1000);
            } catch (ClassNotFoundException e) {
                answer = e.toString();
            }
            byte[] body = answer.getBytes("UTF-8");
            // Sends the exact byte length, not the character count, because the name's characters
            // take more than one byte each in UTF-8.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void post() throws Exception {
        // The tag 7 has to come back unchanged in every callback.
        ptsAjax ajax = new ptsAjax(this, url, Collections.singletonList(Collections.singletonMap("name", "小明")), 7);
        ajax.execute();
        // Waits at most ten seconds for the background work, so a hung request fails the test
        // instead of blocking it.
        ajax.get(10, TimeUnit.SECONDS);
        // Runs whatever the task queued on the main looper, so callbacks delivered there are
        // recorded before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheListAndHandsOnTheAnswer() throws Exception {
        post();
        assertEquals(List.of("begin 7", "success hello " + "小明".repeat(1000) + " 7", "complete 7"), events);
    }

    @Test
    public void aStoppedServerGivesAnError() throws Exception {
        // Stopping the server before posting makes the connection fail.
        server.stop(0);
        post();
        // A failure reports error in place of success, and complete still follows it.
        assertEquals(List.of("begin 7", "error 7", "complete 7"), events);
    }
}
