package servidor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONObject;

/**
 * Sustituto (stand-in) del servidor PHP/FTP de la tienda, para las pruebas y para ejecutar la app
 * en local. Nada de esto es el servidor real.
 *
 * HTTP en 127.0.0.1: el catálogo público en la raíz /, las páginas /app/*.php (ver DatosTienda) y
 * los ficheros de /files/ (imágenes de productos y PDF de facturas). Las barras repetidas de la
 * ruta se unen (la app pide //app//x.php). El HTTP es propio y mínimo (una petición por conexión) porque el HttpServer del
 * JDK rechaza con 400 la consulta de sincronizar_favoritos, que lleva JSON sin codificar.
 *
 * FTP (Apache FtpServer) en 127.0.0.1, modo pasivo: la raíz es datos/ftp y los ficheros de datos
 * están en /app/, donde los busca DescargarDatos.
 *
 * La carpeta de datos es la propiedad del sistema "servidor.datos" (por defecto "stubs/datos") y la
 * dirección de escucha "servidor.ip" (por defecto 127.0.0.1; otra del bucle local, 127.0.0.2..., deja
 * correr a la vez otra copia con el FTP en el mismo puerto 21).
 */
public class ServidorTienda {

	private final int puertoHttp;
	private final int puertoFtp;
	/** Dirección del bucle local donde escuchan el HTTP y el FTP */
	public static final String IP = System.getProperty("servidor.ip", "127.0.0.1");
	private final File carpetaDatos = new File(System.getProperty("servidor.datos", "stubs/datos"));
	private ServerSocket socketHttp;
	private Thread hiloHttp;
	private FtpServer servidorFtp;
	private volatile DatosTienda datos;

	/** puertoHttp 0 = uno libre cualquiera (ver getUrlBase); la app usa siempre el 21 para FTP. */
	public ServidorTienda(int puertoHttp, int puertoFtp) {
		this.puertoHttp = puertoHttp;
		this.puertoFtp = puertoFtp;
	}

	public static void main(String[] args) throws Exception {
		ServidorTienda servidor = new ServidorTienda(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 21);
		servidor.arrancar();
		System.out.println("HTTP: " + servidor.getUrlBase() + "/app/");
		System.out.println("FTP: ftp://" + IP + ":" + servidor.puertoFtp + "/app/");
	}

	public void arrancar() throws Exception {
		datos = new DatosTienda(carpetaDatos);
		socketHttp = new ServerSocket(puertoHttp, 50, InetAddress.getByName(IP));
		hiloHttp = new Thread(this::aceptar, "servidor-tienda-http");
		hiloHttp.start();
		arrancarFtp();
	}

	/** Arranca (o vuelve a arrancar, tras pararFtp) solo el FTP. */
	public void arrancarFtp() throws FtpException {
		FtpServerFactory fabrica = new FtpServerFactory();
		ListenerFactory escucha = new ListenerFactory();
		escucha.setServerAddress(IP);
		escucha.setPort(puertoFtp);
		DataConnectionConfigurationFactory pasivo = new DataConnectionConfigurationFactory();
		pasivo.setPassiveAddress(IP);
		escucha.setDataConnectionConfiguration(pasivo.createDataConnectionConfiguration());
		fabrica.addListener("default", escucha.createListener());
		// El usuario y la clave de Constantes.FTP_USER y FTP_PWD
		UserManager usuarios = new PropertiesUserManagerFactory().createUserManager();
		BaseUser usuario = new BaseUser();
		usuario.setName("tienda.example.ftp");
		usuario.setPassword("FTP_PASSWORD");
		usuario.setHomeDirectory(new File(carpetaDatos, "ftp").getAbsolutePath());
		usuarios.save(usuario);
		fabrica.setUserManager(usuarios);
		servidorFtp = fabrica.createServer();
		servidorFtp.start();
	}

	public void parar() throws IOException, InterruptedException {
		socketHttp.close();
		// Hasta que el hilo sale de accept() el puerto puede seguir aceptando conexiones
		hiloHttp.join();
		pararFtp();
	}

	/** Para solo el FTP (prueba de "servidor FTP caído"). */
	public void pararFtp() {
		servidorFtp.stop();
	}

	/** Por ejemplo http://127.0.0.1:8080 (sin barra final). */
	public String getUrlBase() {
		return "http://" + IP + ":" + socketHttp.getLocalPort();
	}

	/** El registro de notificaciones de un dispositivo (GcmId, Id, tipo), o null si no tiene. */
	public JSONObject dispositivo(String deviceId) {
		return datos.dispositivos.get(deviceId);
	}

	/** Vuelve a leer los ficheros de datos: se pierde lo guardado en memoria (pedidos, favoritos...). */
	public void reiniciarDatos() throws Exception {
		datos = new DatosTienda(carpetaDatos);
	}

	private void aceptar() {
		while (!socketHttp.isClosed()) {
			try {
				Socket conexion = socketHttp.accept();
				new Thread(() -> atender(conexion)).start();
			} catch (IOException e) {
				// socket cerrado por parar()
			}
		}
	}

	// Una petición por conexión: línea, cabeceras y cuerpo (Content-Length); se responde con Connection: close
	private void atender(Socket conexion) {
		try (Socket s = conexion) {
			InputStream entrada = new BufferedInputStream(s.getInputStream());
			OutputStream salida = s.getOutputStream();
			String[] peticion = leerLinea(entrada).split(" ");
			Map<String, String> cabeceras = new HashMap<>();
			for (String linea = leerLinea(entrada); !linea.isEmpty(); linea = leerLinea(entrada)) {
				int dosPuntos = linea.indexOf(':');
				cabeceras.put(linea.substring(0, dosPuntos).trim().toLowerCase(Locale.ROOT), linea.substring(dosPuntos + 1).trim());
			}
			// El HttpClient de Apache que usa la app para los POST espera este aviso antes de enviar el cuerpo
			if ("100-continue".equalsIgnoreCase(cabeceras.get("expect"))) {
				salida.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				salida.flush();
			}
			byte[] cuerpo = entrada.readNBytes(Integer.parseInt(cabeceras.getOrDefault("content-length", "0")));
			Respuesta respuesta;
			try {
				respuesta = responder(peticion[1], cabeceras.getOrDefault("content-type", ""), cuerpo);
			} catch (Exception e) {
				e.printStackTrace();
				respuesta = new Respuesta(500, "text/plain; charset=utf-8", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
			}
			salida.write(("HTTP/1.1 " + respuesta.codigo + (respuesta.codigo == 200 ? " OK" : respuesta.codigo == 404 ? " Not Found" : " Error")
					+ "\r\nContent-Type: " + respuesta.tipo + "\r\nContent-Length: " + respuesta.cuerpo.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			salida.write(respuesta.cuerpo);
			salida.flush();
		} catch (Exception e) {
			// conexión cerrada por el cliente
		}
	}

	private static String leerLinea(InputStream entrada) throws IOException {
		ByteArrayOutputStream linea = new ByteArrayOutputStream();
		for (int b = entrada.read(); b != '\n'; b = entrada.read()) {
			if (b == -1) {
				throw new IOException("conexión cerrada");
			}
			if (b != '\r') {
				linea.write(b);
			}
		}
		return linea.toString(StandardCharsets.ISO_8859_1);
	}

	private Respuesta responder(String destino, String tipoContenido, byte[] cuerpo) throws Exception {
		// Forma absoluta (petición a través de un proxy): se queda solo la ruta
		String ruta = destino.replaceFirst("^[a-zA-Z]+://[^/]*", "");
		String consulta = "";
		if (ruta.contains("?")) {
			consulta = ruta.substring(ruta.indexOf('?') + 1);
			ruta = ruta.substring(0, ruta.indexOf('?'));
		}
		ruta = ruta.replaceAll("/+", "/");
		if (ruta.equals("/")) {
			return datos.catalogo();
		} else if (ruta.startsWith("/files/")) {
			File fichero = new File(carpetaDatos, ruta.substring(1));
			if (fichero.isFile()) {
				String tipo = ruta.endsWith(".png") ? "image/png" : ruta.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
				return new Respuesta(200, tipo, Files.readAllBytes(fichero.toPath()));
			}
		} else if (ruta.startsWith("/app/")) {
			Map<String, String> parametros = new HashMap<>();
			leerParametros(consulta, StandardCharsets.UTF_8, parametros);
			if (tipoContenido.startsWith("application/json")) {
				JSONObject objeto = new JSONObject(new String(cuerpo, StandardCharsets.UTF_8));
				for (Iterator<String> claves = objeto.keys(); claves.hasNext(); ) {
					String clave = claves.next();
					parametros.put(clave, objeto.optString(clave));
				}
			} else if (tipoContenido.startsWith("application/x-www-form-urlencoded")) {
				// Sin charset, el UrlEncodedFormEntity de la app codifica en ISO-8859-1
				Charset juego = tipoContenido.toLowerCase(Locale.ROOT).contains("utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
				leerParametros(new String(cuerpo, StandardCharsets.ISO_8859_1), juego, parametros);
			}
			Respuesta respuesta = datos.atender(ruta.substring("/app/".length()), parametros);
			if (respuesta != null) {
				return respuesta;
			}
		}
		return new Respuesta(404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
	}

	private static void leerParametros(String texto, Charset juego, Map<String, String> parametros) {
		for (String par : texto.split("&")) {
			if (!par.isEmpty()) {
				int igual = par.indexOf('=');
				String nombre = igual < 0 ? par : par.substring(0, igual);
				String valor = igual < 0 ? "" : par.substring(igual + 1);
				parametros.put(URLDecoder.decode(nombre, juego), URLDecoder.decode(valor, juego));
			}
		}
	}

	/** Respuesta HTTP: código, Content-Type y cuerpo. */
	static class Respuesta {
		final int codigo;
		final String tipo;
		final byte[] cuerpo;

		Respuesta(int codigo, String tipo, byte[] cuerpo) {
			this.codigo = codigo;
			this.tipo = tipo;
			this.cuerpo = cuerpo;
		}

		static Respuesta texto(String texto) {
			return new Respuesta(200, "text/plain; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
		}

		static Respuesta json(String json) {
			return new Respuesta(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		static Respuesta html(String html) {
			return new Respuesta(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}
}
