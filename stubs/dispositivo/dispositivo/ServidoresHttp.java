// Stand-ins for the VIP server (records the statuses per user) and the publisher's cancel endpoint (records cancels).
package dispositivo;

import com.artefatoscs.billings.Constantes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class ServidoresHttp {

	public static final Map<String, String> vip = new ConcurrentHashMap<>();
	public static final List<String> cancelamentos = new CopyOnWriteArrayList<>();
	static HttpServer servidorVip, publisher;

	public static void inicia() throws Exception {
		URI url = URI.create(Constantes.JSON_ATUALIZA_VIP);
		servidorVip = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		servidorVip.createContext(url.getPath() + "/", troca -> {
			String[] partes = troca.getRequestURI().getPath().substring(url.getPath().length() + 1).split("/");
			vip.put(partes[1] + "@" + partes[2], partes[0]);
			responde(troca, 200, "{}");
		});
		servidorVip.start();

		HttpsServer https = HttpsServer.create(new InetSocketAddress("androidpublisher.googleapis.com", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		// Accepts any HTTP method without authorization and succeeds only for a catalog SKU whose
		// token plus ":cancel" is in the path, whereas the Android Publisher API's cancel call
		// needs an authorized POST.
		https.createContext("/androidpublisher/v3/applications/com.artefatoscs.billings/purchases/subscriptions/", troca -> {
			String[] partes = troca.getRequestURI().getPath().split("/");
			String[] item = LojaSubstituta.item(partes[7]);
			boolean valido = item != null && (item[3] + ":cancel").equals(partes[9]);
			if (valido) cancelamentos.add(item[0] + "/" + item[3]);
			responde(troca, valido ? 200 : 400, "{}");
		});
		https.start();
		publisher = https;
	}

	public static void para() {
		servidorVip.stop(0);
		publisher.stop(0);
		vip.clear();
		cancelamentos.clear();
	}

	static void responde(HttpExchange troca, int codigo, String corpo) throws IOException {
		byte[] bytes = corpo.getBytes("UTF-8");
		troca.sendResponseHeaders(codigo, bytes.length);
		troca.getResponseBody().write(bytes);
		troca.close();
	}
}
