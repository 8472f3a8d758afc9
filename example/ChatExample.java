/*
 * Builds one client per user through newClient, which answers authentication with the user id as
 * text, attaches printing callbacks and connects with connect(false). Only bob registers an action
 * for greet. main then sends from alice, prints the synchronous event's result, and closes both
 * clients before destroying them.
 */
import com.netty.client.SocketClient;

/**
 * 两个用户连接网关：单聊、群聊、事件、同步事件，然后关闭并销毁
 * 参数：[host] [port]，默认 127.0.0.1 9000
 */
public class ChatExample {
	static SocketClient newClient(String host, int port, long userId) {
		SocketClient client = new SocketClient(host, port);
		client.onAuth(c -> String.valueOf(userId));
		client.onMessage((c, msg) -> System.out.println("用户" + userId + " 收到消息: " + msg));
		client.onHit((c, v) -> System.out.println("用户" + userId + " 收到心跳"));
		client.onClose((c, arg) -> System.out.println("用户" + userId + " 连接关闭: " + arg.getCloseType() + ":" + arg.getCloseReason()));
		client.connect(false);
		return client;
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
		SocketClient alice = newClient(host, port, 1);
		SocketClient bob = newClient(host, port, 2);
		bob.addEvent("greet", (c, value) -> System.out.println("用户2 处理事件greet: " + value));
		// Fixed pauses, not acks, give the clients time to authenticate and the messages time to
		// arrive.
		Thread.sleep(500);

		alice.send(2, "你好，用户2");
		alice.sendRoom(1, "大家好", 100L);
		alice.sendEvent("greet", "alice", 1);
		System.out.println("syncSendEvent结果: " + alice.syncSendEvent("greet", 3000, "sync"));
		Thread.sleep(1500);

		alice.close();
		bob.close();
		Thread.sleep(500);
		alice.destory();
		bob.destory();
	}
}
