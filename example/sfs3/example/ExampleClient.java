/*
 * A short game client run against the stand-in server. It connects, marks itself logged in, asks
 * to quick-join or create a room, lifts a ban, opens UDP, measures the lag for a few seconds,
 * prints the upload URI and the API version, and disconnects, printing every event it gets.
 *
 * Arguments, all optional: host=, port=, udpPort=, httpPort=, httpsPort=, zone= (the ConfigData
 * fields), ssl (useSSL with allowUnsafeSSL) and reconnect=<seconds>.
 */
package sfs3.example;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import sfs3.client.ConfigData;
import sfs3.client.SmartFox;
import sfs3.client.core.ApiEvent;
import sfs3.client.entities.Room;
import sfs3.client.entities.User;
import sfs3.client.entities.match.MatchExpression;
import sfs3.client.requests.QuickJoinOrCreateRoomRequest;
import sfs3.client.requests.RoomSettings;
import sfs3.client.requests.UnbanUsersFromRoomRequest;

public class ExampleClient
{
	private final SmartFox sfs = new SmartFox();
	private final CountDownLatch finished = new CountDownLatch(1);

	public static void main(String[] args) throws InterruptedException
	{
		ConfigData cfg = new ConfigData();
		cfg.zone = "BasicExamples";
		int reconnectionSeconds = 0;

		for (String arg : args)
		{
			String[] kv = arg.split("=", 2);

			switch (kv[0])
			{
				case "host": cfg.host = kv[1]; break;
				case "port": cfg.port = Integer.parseInt(kv[1]); break;
				case "udpPort": cfg.udpPort = Integer.parseInt(kv[1]); break;
				case "httpPort": cfg.httpPort = Integer.parseInt(kv[1]); break;
				case "httpsPort": cfg.httpsPort = Integer.parseInt(kv[1]); break;
				case "zone": cfg.zone = kv[1]; break;
				case "ssl": cfg.useSSL = true; cfg.allowUnsafeSSL = true; break;
				case "reconnect": reconnectionSeconds = Integer.parseInt(kv[1]); break;
				default: throw new IllegalArgumentException("Unknown argument: " + arg);
			}
		}

		new ExampleClient().run(cfg, reconnectionSeconds);
		System.exit(0);
	}

	private void run(ConfigData cfg, int reconnectionSeconds) throws InterruptedException
	{
		for (String type : List.of("connectionRetry", "connectionResume", "udpConnection", "udpConnectionLost", "pingPong"))
			sfs.addEventListener(type, this::print);

		sfs.addEventListener("connection", this::onConnection);
		sfs.addEventListener("connectionLost", evt -> {
			print(evt);
			finished.countDown();
		});

		sfs.setReconnectionSeconds(reconnectionSeconds);
		sfs.connect(cfg);
		finished.await();
	}

	private void onConnection(ApiEvent evt)
	{
		print(evt);

		if (Boolean.TRUE.equals(evt.getParam("success")))
			new Thread(this::play, "Game").start();
		else
			finished.countDown();
	}

	private void play()
	{
		try
		{
			sfs.setMySelf(new User(1, "Player1"));
			Room lobby = new Room(1, "Lobby");

			sfs.send(new QuickJoinOrCreateRoomRequest(new MatchExpression("level", ">=", 5), List.of("default", "arena"), new RoomSettings("Arena"), lobby));
			sfs.send(new UnbanUsersFromRoomRequest(List.of("Griefer", "Spammer"), lobby, "Second chance"));
			sfs.connectUdp();

			sfs.enableLagMonitor(true, 1);
			Thread.sleep(3500);
			sfs.enableLagMonitor(false);

			System.out.println("Upload URI: " + sfs.getHttpUploadURI());
			System.out.println("API version: " + sfs.getVersion());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		sfs.disconnect();
	}

	private void print(ApiEvent evt)
	{
		System.out.println("Event " + evt.getType() + " " + evt.getParams());
	}
}
