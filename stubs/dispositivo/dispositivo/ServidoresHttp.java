/*
 * Stand-ins for two outside servers, run on this machine:
 * - the VIP server at Constantes.JSON_ATUALIZA_VIP: GET <url>/<statuses>/<user>/<domain> records the
 *   statuses per user@domain and answers JSON;
 * - the publisher's cancel endpoint at androidpublisher.googleapis.com:443, which the build's hosts file
 *   and trust store point at this machine: it records the cancels and accepts only the tokens that
 *   LojaSubstituta's catalogue issued.
 */
package dispositivo;

import com.artefatoscs.billings.Constantes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidoresHttp {

	/** usuario@dominio -> statuses recebidos */
	public static final Map<String, String> vip = new ConcurrentHashMap<>();
	/** produto/token cancelados */
	public static final List<String> cancelamentos = new CopyOnWriteArrayList<>();

	static HttpServer servidorVip;
	static HttpsServer publisher;

	public static void inicia() throws Exception {
		URI url = URI.create(Constantes.JSON_ATUALIZA_VIP);
		servidorVip = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		servidorVip.createContext(url.getPath() + "/", troca -> {
			String[] partes = troca.getRequestURI().getPath().substring(url.getPath().length() + 1).split("/");
			vip.put(partes[1] + "@" + partes[2], partes[0]);
			responde(troca, 200, "{\"vip\":\"" + partes[0] + "\"}");
		});
		servidorVip.start();

		char[] senha = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			chaves.load(in, senha);
		}
		KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		fabrica.init(chaves, senha);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(fabrica.getKeyManagers(), null, null);
		publisher = HttpsServer.create(new InetSocketAddress("androidpublisher.googleapis.com", 443), 0);
		publisher.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// .../purchases/subscriptions/<produto>/tokens/<token>:cancel
		publisher.createContext("/androidpublisher/v3/applications/com.artefatoscs.billings/purchases/subscriptions/", troca -> {
			String[] partes = troca.getRequestURI().getPath().split("/");
			String produto = partes[7], token = partes[9].replace(":cancel", "");
			String[] item = LojaSubstituta.item(produto);
			boolean valido = troca.getRequestMethod().equals("POST") && item != null && item[3].equals(token);
			if (valido) cancelamentos.add(produto + "/" + token);
			responde(troca, valido ? 200 : 400, valido ? "{}" : "{\"error\":\"token invalido\"}");
		});
		publisher.start();
	}

	public static void para() {
		servidorVip.stop(0);
		publisher.stop(0);
		vip.clear();
		cancelamentos.clear();
	}

	static void responde(HttpExchange troca, int codigo, String corpo) throws IOException {
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/json");
		troca.sendResponseHeaders(codigo, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
