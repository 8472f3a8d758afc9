/*
 * Gateway client that keeps one Netty TCP channel to a server, reconnects after allowed closes,
 * and sends framed messages whose delivery waits for an ack. The constructor builds the bootstrap
 * once. connect loops over attempts, and SocketClientHandler calls init when the channel becomes
 * active and raiseClose when it goes inactive. raiseClose either wakes a synchronous connect loop
 * or schedules an asynchronous reconnect. closeArg is the shared close flag: close, reconnect, the
 * watch thread and the handler set it, while init and a successful connect clear it. doSend
 * registers each message in waitConfirmMsgMap and schedules a MessageTask after the message's ack
 * timeout before writing it.
 */
package com.netty.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.netty.domain.AckMessage;
import com.netty.domain.CloseArg;
import com.netty.domain.CloseMessage;
import com.netty.domain.CloseType;
import com.netty.domain.ConnectInterruptException;
import com.netty.domain.EventAction;
import com.netty.domain.EventArg;
import com.netty.domain.EventMessage;
import com.netty.domain.EventTask;
import com.netty.domain.GroupMessage;
import com.netty.domain.HitMessage;
import com.netty.domain.Message;
import com.netty.domain.MessageTask;
import com.netty.domain.SingleMessage;
import com.netty.inter.IAuthAction;
import com.netty.inter.ICallback;
import com.netty.inter.ICreateMessage;
import com.netty.inter.IEventAction;
import com.netty.inter.ISocketAction;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网关客户端
 */
public class SocketClient {
	/**
	 * Defaults for the two-argument constructor; the bootstrap uses the constructor's values.
	 */
	static boolean defaultIsKeepLive = true;
	static int defaultRevBufferSize = 32 * 1024;
	static int defaultSendBufferSize = 32 * 1024;
	/**
	 * Milliseconds: it becomes the message's ack timeout, and doSend schedules the message's task
	 * after that many milliseconds.
	 */
	public static int defaultAckTimeout = 5000;
	public static int defaultSendRetryCount = 2;// 0代表不重试
	/**
	 * Set true at the start of every attempt and false after a connection succeeds; reconnect only
	 * calls connect directly while it is false.
	 */
	AtomicBoolean isconnecting = new AtomicBoolean(false);
	/**
	 * ICallback时间处理线程池
	 */
	static ExecutorService eventThreadPool = Executors.newCachedThreadPool();
	/**
	 * 消息发送调度任务
	 */
	ScheduledExecutorService messageScheduledThreadPool = null;
	/**
	 * Keyed by message id; doSend adds each outgoing message before writing it, and the getters
	 * expose it to other threads, hence the concurrent map.
	 */
	final Map<Long, Message> waitConfirmMsgMap = new ConcurrentHashMap<>();
	/**
	 * One action per event name; adding a name again replaces the earlier action.
	 */
	final Map<String, EventAction> allEventActionMap = new ConcurrentHashMap<>();
	/**
	 * Refreshed by init, by setLastMsgTime and on every received frame; the watch thread compares
	 * it with timeout.
	 */
	long lastMsgTime;// 最后发送或接受消息的时间错
	String serverAddress;
	int port;
	boolean keepAlive;
	int sendBufSize, rcvBufSize;
	/**
	 * The watch thread only checks for a heartbeat timeout while this is above 0.
	 */
	long timeout = -1;// 心跳超时
	/**
	 * connect stops trying once connectionCount exceeds this value; -1 skips the check.
	 */
	int reconnectionCount = -1;// 最大重连次数 -1不限次数
	int reconnectionWaitTime = 5;// 重连等待时长（秒）
	int connectionCount = 0;// 重连次数
	/**
	 * Taken from the latest connect call; raiseClose uses it to choose between waking the waiting
	 * connect loop and scheduling a reconnect.
	 */
	boolean syncConnection = true;// 是否同步连接
	/**
	 * Set by destory; connect checks it at the start of every pass, so no further attempt is made.
	 */
	boolean destory = false;// 是否销毁
	CloseArg closeArg = null;// 关闭参数,有值说明已断开或错误
	/**
	 * Replaced on every successful connect and null until the first one; send methods write to it
	 * directly.
	 */
	Channel channel;
	ISocketAction<Void> openAction;
	ISocketAction<Void> hitAction;// 心跳事件
	ISocketAction<Throwable> errorAction;
	ISocketAction<Message> messageAction;
	ISocketAction<CloseArg> closeAction;
	IAuthAction authAction;
	EventLoopGroup eventLoopGroup;// 事件处理组
	/**
	 * Reused for every attempt, so each reconnect gets the same options and handler initializer.
	 */
	Bootstrap bootstrap;
	/**
	 * Holds close-type bytes; a close whose type is here makes connect or raiseClose connect
	 * again.
	 */
	Set<Byte> allowReconnectType = new HashSet<>();// 允许重连的状态集

	public SocketClient(String serverAddress, int port) {
		this(serverAddress, port, defaultIsKeepLive, defaultSendBufferSize, defaultRevBufferSize);
	}

	/**
	 * 
	 * @param serverAddress
	 *            服务器地址
	 * @param port
	 *            服务器端口
	 * @param keepAlive
	 *            开启tcp keepAlive
	 * @param sendBufSize
	 *            SO_SNDBUF参数的大小 获取发送缓冲区字节大小
	 * @param rcvBufSize
	 *            SO_RCVBUF参数的大小
	 */
	public SocketClient(String serverAddress, int port, boolean keepAlive, int sendBufSize, int rcvBufSize) {
		// Must be set before the bootstrap handler is built, because SocketClientInitializer
		// receives instance, and the anonymous listeners and the watch thread reach the client
		// through it.
		this.instance = this;
		this.serverAddress = serverAddress;
		this.port = port;
		this.keepAlive = keepAlive;
		this.sendBufSize = sendBufSize;
		this.rcvBufSize = rcvBufSize;
		// Each client has its own scheduler, event loop and bootstrap.
		messageScheduledThreadPool = Executors.newScheduledThreadPool(1);
		// One event-loop thread, so the channel callbacks and the write listeners of this client
		// all run on the same thread.
		eventLoopGroup = new NioEventLoopGroup(1);
		bootstrap = new Bootstrap();
		// A connect attempt gives up after 50000 ms (50 s), which ends in connect's catch block
		// and triggers a retry.
		bootstrap.group(eventLoopGroup).option(ChannelOption.SO_KEEPALIVE, keepAlive)
				.option(ChannelOption.SO_RCVBUF, rcvBufSize)
				.option(ChannelOption.SO_SNDBUF, sendBufSize).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 50000)// 连接超时
				.option(ChannelOption.SO_LINGER, 1000).option(ChannelOption.TCP_NODELAY, false).channel(NioSocketChannel.class);
		bootstrap.handler(new SocketClientInitializer(instance));

		// 允许重连的关闭类型
		allowReconnectType.add(CloseType.selfCloseAndReconnection);
		allowReconnectType.add(CloseType.hitTimeout);
		allowReconnectType.add(CloseType.unknowClose);
		allowReconnectType.add(CloseType.serverClose);
	}

	/**
	 * SocketClientHandler sends this action's token when the channel becomes active, so set it
	 * before connect for it to apply to the first connection.
	 */
	public void onAuth(IAuthAction action) {
		authAction = action;
	}

	/*
	 * ================================= 管理相关
	 * =================================
	 */

	public Map<Long, Message> getWaitConfirmMsgMap() {
		// Returns the live map itself, so changes through it affect pending acks.
		return waitConfirmMsgMap;
	}

	public Message getWaitConfirmMsg(Long messageId) {
		return waitConfirmMsgMap.get(messageId);
	}

	/**
	 * Returns null when no message with that id is pending.
	 */
	public Message removeWaitConfirmMsg(Long messageId) {
		return waitConfirmMsgMap.remove(messageId);
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	/**
	 * Setting it to the current time postpones the watch thread's timeout check.
	 */
	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public Channel getChannel() {
		return channel;
	}

	public ISocketAction<CloseArg> getCloseAction() {
		return closeAction;
	}

	public ISocketAction<Void> getHitAction() {
		return hitAction;
	}

	/**
	 * 需要外部主动断开和接收到关闭消息时调用
	 */
	public void setCloseArg(CloseArg _closeArg) {
		// Once set, isClose returns true and doSend rejects messages, and channelInactive keeps
		// this value instead of recording unknowClose.
		this.closeArg = _closeArg;
	}

	public CloseArg getCloseArg() {
		return closeArg;
	}

	/**
	 * 设置心跳超时时间（毫秒） 默认-1不限
	 */
	public void setTimeOut(long timeOut) {
		// The watch thread checks only once per 60 s pass, so the close can come up to a minute
		// after the timeout has elapsed.
		this.timeout = timeOut;
	}

	/**
	 * 设置最大重连次数 默认-1不限
	 */
	public void setMaxReconnectCount(int reconnectCount) {
		// Counted against connectionCount in connect; see the worked example there.
		this.reconnectionCount = reconnectCount;
	}

	/**
	 * 设置重连等待时长（秒）
	 * 
	 */
	public void setReconnectionWaitTime(int reconnectWaitTime) {
		// Applied only after a failed attempt (value × 1000 ms); a reconnect after a close starts
		// without this wait.
		this.reconnectionWaitTime = reconnectWaitTime;
	}

	/**
	 * 添加允许重连的状态
	 * 
	 */
	public void addAllowReconnectionCloseType(byte closeType) {
		// Set semantics: adding a type that is already present changes nothing.
		this.allowReconnectType.add(closeType);
	}

	public boolean isClose() {
		if (this.closeArg != null) {
			return true;
		}
		return false;
	}

	public boolean isSyncConnection() {
		return syncConnection;
	}

	/*
	 * ================================= 连接管理
	 * =================================
	 */

	// 检查连接超时
	Thread watchThread = null;

	/**
	 * Runs each time a channel becomes active: it clears the close state and restarts the
	 * heartbeat clock, while the watch thread is created only on the first call for this client.
	 */
	public void init() {
		closeArg = null;
		lastMsgTime = System.currentTimeMillis();
		if (watchThread == null) {
			watchThread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						if (timeout > 0) {
							if (isClose() == false) {
								if (System.currentTimeMillis() - lastMsgTime > timeout) {
									// closeArg is set before the channel closes, so
									// channelInactive keeps hitTimeout instead of unknowClose and
									// raiseClose treats it as reconnectable.
									instance.setCloseArg(new CloseArg(CloseType.hitTimeout, "心跳超时"));
									instance.channel.close();
								}
							}
						}
						try {
							// Sleeps 60 s between checks, which sets how late a timeout can be
							// detected.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			// A daemon thread, so this loop does not keep the JVM alive.
			watchThread.setDaemon(true);
			watchThread.start();
		}
	}

	/**
	 * 同步连接
	 */
	public void connect() {
		// Blocks the caller for the life of the connection and through every reconnect that
		// follows.
		connect(true);
	}

	SocketClient instance = null;

	/**
	 * 连接服务器，失败时自动重连
	 * 
	 * @param isSync
	 *            是否同步
	 */
	public synchronized void connect(boolean isSync) {
		// Each pass is one attempt; a retry or reconnect goes round the loop, not down the stack.
		while (true) {
			// Checked on every pass, so a client destroyed while it was waiting or reconnecting
			// stops here.
			if (destory) {
				return;
			}
			this.syncConnection = isSync;
			isconnecting.set(true);
			// 超过最大重连次数时不再连接
			if (this.reconnectionCount != -1 && this.reconnectionCount < this.connectionCount) {
				return;
			}
			// Example with a maximum of 2: from a fresh client, counts 1, 2 and 3 are attempted
			// and the check then stops at 3; after a success resets the count to 1, only counts 2
			// and 3 remain, that is two reconnects.
			this.connectionCount++;
			// sync() throws when the connect fails or times out, which sends control to the catch
			// block to wait and retry.
			try {
				// 连接服务器
				ChannelFuture channelFuture = bootstrap.connect(serverAddress, port).sync();
				// 建立连接
				this.channel = channelFuture.channel();
				// Cleared so isClose and doSend treat the new channel as open.
				this.closeArg = null;
				// This connection counts as the first; the reconnects after it are counted anew.
				this.connectionCount = 1;
				System.out.println("连接成功！");
				isconnecting.set(false);
				// In sync mode the caller's thread stays here for the whole connection life and
				// reconnects in this loop.
				if (isSync) {
					// closeFuture().sync()：需要别的线程去正常关闭连接才能继续往下执行
					channel.closeFuture().sync();
					System.out.println("socket连关闭了！");
					// raiseClose runs on the event loop and needs this monitor, so always wait (up to
					// 3 s) for it to notify before reading closeArg and connecting again.
					// 等待错误参数,初始化
					System.out.println("等待错误参数，初始化！");
					// wait releases this monitor so the synchronized raiseClose can run on the
					// event loop; it returns on notifyAll or after 3000 ms.
					this.wait(3000);
					// 在允许重连范围内的 重连
					if (this.allowReconnectType.contains(this.closeArg.getCloseType())) {
						continue;
					}
				}
			} catch (Exception ex) {
				// Also catches interruptions of the sync and wait calls, so those lead to a retry
				// as well.
				System.out.println("连接失败，自动重连[" + this.connectionCount + "]...");
				try {
					// Example: the default of 5 waits 5000 ms before the next pass.
					Thread.sleep(this.reconnectionWaitTime * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// Reached in async mode right after connecting, or in sync mode after a close whose
			// type does not allow a reconnect.
			return;
		}

	}

	/**
	 * 重新连接,如果已经断开执行connect
	 */
	public void reconnect() {
		// Three cases: there has never been a channel; the channel is closed or marked closed and
		// no attempt is running; otherwise the live channel is closed with a reconnectable type.
		if (this.channel == null) {
			this.connect(this.syncConnection);
		} else if (this.isconnecting.get() == false && (this.channel.isOpen() == false || this.closeArg != null)) {
			this.connect(this.syncConnection);
		} else {
			System.out.println("reconnect主动断当前连接，重连...");
			// The payload is the text "-1:" plus a message, sent after the close type byte 5.
			byte closeType = -1;
			String closeDataString = closeType + ":" + "客户端断开连接。";
			try {
				byte[] by = closeDataString.getBytes("utf-8");
				// The capacity is exactly one type byte plus the UTF-8 text.
				ByteBuf imBuf = PooledByteBufAllocator.DEFAULT.ioBuffer(1 + by.length);
				imBuf.writeByte(MessageType.close);
				imBuf.writeBytes(by);
				// 发送关闭消息，完成后关闭通道
				channel.writeAndFlush(imBuf).addListener(new ChannelFutureListener() {
					@Override
					// 实现operationComplete方法，在I/O操作完成后会被调用
					public void operationComplete(ChannelFuture future) throws Exception {
						// Set after the close frame has been written and before the channel
						// closes, so channelInactive keeps this type and raiseClose reconnects.
						instance.closeArg = new CloseArg(CloseType.selfCloseAndReconnection, "断开重连");
						// 关闭通道
						future.channel().close();
					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * close，方法结束前 触发关闭事件
	 */
	public synchronized void raiseClose() {
		// Nothing is reported without a close reason; channelInactive always sets one before
		// calling this.
		if (this.closeArg == null) {
			return;
		}
		if (this.closeAction != null) {
			// The close action runs on the event-loop thread while this monitor is held, so it
			// delays a waiting connect until it returns.
			this.closeAction.exec(this, this.closeArg);
		}
		if (this.syncConnection) {
			// Wakes the synchronous connect loop waiting in wait(3000), which then reads closeArg
			// to decide whether to reconnect.
			this.notifyAll();
		} else if (allowReconnectType.contains(closeArg.getCloseType())) {
			// 允许重连的状态
			// The reconnect runs on the scheduler thread, not the event loop that raised the
			// close; a close that does not reconnect (destory) hands it nothing.
			messageScheduledThreadPool.execute(new Runnable() {
				public void run() {
					connect(syncConnection);
				}
			});
		}
	}

	/*
	 * ================================= 事件相关
	 * =================================
	 */
	public void onOpen(ISocketAction<Void> action) {
		this.openAction = action;
	}

	public void onMessage(ISocketAction<Message> action) {
		this.messageAction = action;
	}

	public void onClose(ISocketAction<CloseArg> action) {
		this.closeAction = action;
	}

	public void onError(ISocketAction<Throwable> action) {
		this.errorAction = action;
	}

	public void onHit(ISocketAction<Void> action) {
		this.hitAction = action;
	}

	public boolean isDestory() {
		return this.destory;
	}

	/*
	 * ================================= 发送消息静态类相关
	 * =================================
	 */

	/**
	 * 发送确认信息
	 * 
	 */
	public void sendAck(long msgId) {
		// The frame is 9 bytes (the type byte and the id as a big-endian long); 17 is only the
		// initial capacity. It skips checkChannel and is neither tracked nor retried.
		ByteBuf imBuf = PooledByteBufAllocator.DEFAULT.ioBuffer(17);
		imBuf.writeByte(MessageType.ack);
		imBuf.writeLong(msgId);
		channel.writeAndFlush(imBuf);
	}

	/**
	 * 添加事件
	 * 
	 * @param eventName
	 *            事件名称
	 * @param action
	 *            事件执行方法
	 * @param isSync
	 *            是否同步执行
	 */
	public void addEvent(String eventName, IEventAction action, boolean isSync) {
		// Stored under eventName, replacing any action already registered for it.
		EventAction actionInfo = new EventAction(action, isSync);
		this.allEventActionMap.put(eventName, actionInfo);
	}

	/**
	 * 添加事件 默认不同步
	 * 
	 * @param eventName
	 *            事件名称
	 * @param action
	 *            事件执行方法
	 */
	public void addEvent(String eventName, IEventAction action) {
		addEvent(eventName, action, false);
	}

	/**
	 * 添加到ICallback执行任务池
	 * 
	 */
	public static void addEventTasK(EventTask task) {
		// Static, so every client shares this pool; a cached pool adds threads when all are busy.
		eventThreadPool.execute(task);
	}

	public EventAction getEvent(String eventName) {
		return this.allEventActionMap.get(eventName);
	}

	/**
	 * 发送单聊
	 */
	public void send(long targetUserId, byte[] data) {
		// Uses the defaults of 5000 ms ack timeout and 2 retries, with no callbacks.
		send(targetUserId, data, defaultAckTimeout, defaultSendRetryCount, null, null);
	}

	public void send(long targetUserId, String data) {
		try {
			send(targetUserId, data.getBytes("utf-8"), defaultAckTimeout, defaultSendRetryCount, null, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The retry count is stored on the message, while doSend is given 0 as its own retry argument.
	 */
	public void send(long targetUserId, byte[] data, long ackTimeout, int retrycount, ICallback success, ICallback fail) {
		SingleMessage singleChatMessage = new SingleMessage();
		singleChatMessage.setMessageId(IdGen.newId());
		singleChatMessage.setTargetId(targetUserId);
		singleChatMessage.setAckTimeout(ackTimeout);
		singleChatMessage.setRetryCount(retrycount);
		singleChatMessage.setSuccessAction(success);
		singleChatMessage.setFailAction(fail);
		singleChatMessage.setData(data);
		doSend(singleChatMessage, 0);
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 */
	public void send(Message message, int retrycount) {
		// Sends a message built by the caller, with the caller's retry count.
		doSend(message, retrycount);
	}

	/**
	 * 发送消息 每个消息默认retrycount 为2
	 * 
	 * @param message
	 */
	public void send(Message message) {
		doSend(message, defaultSendRetryCount);
	}

	/**
	 * 在子线程中同步请求收事件结果
	 * 
	 * @param eventName
	 * @param ackTimeout
	 * @param params
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public boolean syncSendEvent(final String eventName, final long ackTimeout, final Object... params) throws InterruptedException, ExecutionException {
		// The work runs on eventThreadPool while the caller blocks in future.get, so the call
		// returns after an ack or about ackTimeout ms. The message is sent without retries.
		Callable<Boolean> callable = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				EventMessage eventMessage = new EventMessage();
				eventMessage.setRetryCount(0);
				eventMessage.setMessageId(IdGen.newId());
				EventArg eventArg = new EventArg();
				eventArg.setName(eventName);
				eventMessage.setEventArg(eventArg);
				eventMessage.setAckTimeout(ackTimeout);
				eventMessage.setSuccessAction(new ICallback() {
					public void exec(Message msg, SocketClient instance) {
						// SEND_SUCCESS marks success; releaseWait wakes waitReponse below early.
						msg.setStatus(Message.SEND_SUCCESS);
						msg.releaseWait();
					}
				});
				eventMessage.setFailAction(new ICallback() {
					public void exec(Message msg, SocketClient instance) {
						msg.setStatus(Message.SEND_FAIL);
						msg.releaseWait();
					}
				});
				StringBuilder valueBuilder = new StringBuilder();
				valueBuilder.append("[");
				// Each parameter becomes JSON with non-string values written as strings, joined
				// into an array: ("a", 3) gives ["a","3"], and no parameters give [].
				if (params.length > 0) {
					valueBuilder.append(JSON.toJSONString(params[0], SerializerFeature.WriteNonStringValueAsString));
					for (int i = 1; i < params.length; i++) {
						valueBuilder.append(",");
						valueBuilder.append(JSON.toJSONString(params[i], SerializerFeature.WriteNonStringValueAsString));
					}
				}
				valueBuilder.append("]");
				eventArg.setValue(valueBuilder.toString());

				// 发送数据
				doSend(eventMessage, 0);
				// 等待确认或超时
				eventMessage.waitReponse(eventMessage.getAckTimeout());
				// Any status other than SEND_SUCCESS, including one never set before the timeout,
				// yields false; an exception from doSend, such as a closed connection, reaches the
				// caller as an ExecutionException.
				if (eventMessage.getStatus() == Message.SEND_SUCCESS) {
					return true;
				} else {

					return false;
				}
			}
		};
		Future<Boolean> future = eventThreadPool.submit(callable);
		return future.get();
	}

	/**
	 * 直接发送事件
	 * 
	 * @param eventName
	 * @param params
	 */
	public void sendEvent(String eventName, Object... params) {
		// Fire-and-forget: no callbacks are set and the caller does not wait, though doSend still
		// tracks the message until its task runs.
		EventMessage eventMessage = new EventMessage();
		eventMessage.setMessageId(IdGen.newId());
		EventArg eventArg = new EventArg();
		eventArg.setName(eventName);
		eventMessage.setEventArg(eventArg);

		StringBuilder valueBuilder = new StringBuilder();
		valueBuilder.append("[");
		// Same array encoding as syncSendEvent: each parameter is serialized as JSON, non-string
		// values as strings.
		if (params.length > 0) {
			valueBuilder.append(JSON.toJSONString(params[0], SerializerFeature.WriteNonStringValueAsString));
			for (int i = 1; i < params.length; i++) {
				valueBuilder.append(",");
				valueBuilder.append(JSON.toJSONString(params[i], SerializerFeature.WriteNonStringValueAsString));
			}
		}
		valueBuilder.append("]");
		eventArg.setValue(valueBuilder.toString());

		// 发送数据
		doSend(eventMessage, 0);
	}

	/**
	 * 发送给群组
	 * 
	 * @param sendUserId
	 * @param text
	 * @param roomId
	 */
	public void sendRoom(long sendUserId, String text, Long roomId) {
		// Text is converted to UTF-8 by the overload below, with the default timeout and retry
		// count.
		sendRoom(sendUserId, text, roomId, defaultAckTimeout, defaultSendRetryCount, null, null);
	}

	/**
	 * 发送给群组
	 * 
	 * @param sendUserId
	 * @param data
	 * @param roomId
	 */
	public void sendRoom(long sendUserId, byte[] data, Long roomId) {
		sendRoom(sendUserId, data, roomId, defaultAckTimeout, defaultSendRetryCount, null, null);
	}

	/**
	 * 发送给群组
	 * 
	 * @param sendUserId
	 * @param text
	 * @param roomId
	 */
	public void sendRoom(long sendUserId, String text, Long roomId, long ackTimeout, int retrycount, ICallback success, ICallback fail) {
		try {
			sendRoom(sendUserId, text.getBytes("utf-8"), roomId, ackTimeout, retrycount, success, fail);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送给群组
	 * 
	 * @param sendUserId
	 * @param data
	 * @param roomId
	 */
	public void sendRoom(long sendUserId, byte[] data, Long roomId, long ackTimeout, int retrycount, ICallback success, ICallback fail) {
		GroupMessage groupMessage = new GroupMessage();
		groupMessage.setMessageId(IdGen.newId());
		groupMessage.setTargetId(roomId);
		groupMessage.setSourceId(sendUserId);
		groupMessage.setAckTimeout(ackTimeout);
		groupMessage.setRetryCount(retrycount);
		groupMessage.setSuccessAction(success);
		groupMessage.setFailAction(fail);
		groupMessage.setData(data);
		// Goes through send(Message, int) with 0, while the retry count stays on the message.
		send(groupMessage, 0);
	}

	/**
	 * 直接断开连接
	 */
	public void close() {
		// Does nothing when there is no channel, the channel is already closed, or a close reason
		// is already recorded.
		if (this.channel == null || this.channel.isOpen() == false || this.closeArg != null) {
			return;
		}
		byte closeType = -1;
		String closeDataString = closeType + ":" + "客户端主动关闭";
		try {
			byte[] by = closeDataString.getBytes("utf-8");
			ByteBuf imBuf = PooledByteBufAllocator.DEFAULT.ioBuffer(1 + by.length);
			imBuf.writeByte(MessageType.close);
			imBuf.writeBytes(by);
			// 发送关闭消息，完成后关闭通道
			channel.writeAndFlush(imBuf).addListener(new ChannelFutureListener() {
				@Override
				// 实现operationComplete方法，在I/O操作完成后会被调用
				public void operationComplete(ChannelFuture future) throws Exception {
					// selfClose is not among the default reconnect types, so neither connect nor
					// raiseClose reconnects after this.
					instance.closeArg = new CloseArg(CloseType.selfClose, "主动关闭");
					// 关闭通道
					future.channel().close();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测当前状态
	 * 
	 * @throws ConnectInterruptException
	 */
	public void checkChannel(Message message) {
		// A closed client reports the failure to the message's fail action and then throws, so
		// every send path stops before the message is registered.
		if (this.isClose()) {
			if (message != null && message.getFailAction() != null) {
				message.getFailAction().exec(message, this);
			}
			throw new ConnectInterruptException(500, "连接关闭!");
		}
	}

	/**
	 * 关闭异步连接 关闭IO资源
	 */
	public void destory() {
		// close is called first, while the event loop can still write the close frame; setting
		// destory then stops any further connect passes.
		this.close();
		this.destory = true;
		messageScheduledThreadPool.shutdown();
		eventLoopGroup.shutdownGracefully();
	}

	/*
	 * ================================= 基本接口发送
	 * =================================
	 */

	void doSend(Message message, int retrycount) {
		// Order matters: the message is rejected before it is registered, and it is registered and
		// its timeout task scheduled before the write, so an early ack can find it.
		checkChannel(message);
		waitConfirmMsgMap.put(message.getMessageId(), message);
		messageScheduledThreadPool.schedule(new MessageTask(message, this, retrycount), message.getAckTimeout(), TimeUnit.MILLISECONDS);
		channel.writeAndFlush(message.getSendData());
	}

	/**
	 * Indexed by the first byte of a received frame, matching the MessageType values. Slot 1 is
	 * null; byte 1 is the type the handler writes for its auth frame.
	 */
	public final static ICreateMessage[] messages = new ICreateMessage[] {
			// 0
			new ICreateMessage() {
				public Message newMessage() {
					return new AckMessage();
				}
			},
			null,
			// 2
			new ICreateMessage() {
				public Message newMessage() {
					return new SingleMessage();
				}
			},
			// 3
			new ICreateMessage() {
				public Message newMessage() {
					return new GroupMessage();
				}
			},
			// 4
			new ICreateMessage() {
				public Message newMessage() {
					return new EventMessage();
				}
			},
			// 5
			new ICreateMessage() {
				public Message newMessage() {
					return new CloseMessage();
				}
			},
			// 6
			new ICreateMessage() {
				public Message newMessage() {
					return new HitMessage();
				}
			} };
}
