/*
 * Keeps one MINA TCP client connection to the chat server, exchanging one UTF-8 JSON object per
 * text line. startServer builds the connector and starts a daemon thread. While connected, that
 * thread sends a LIVE heartbeat every 30 seconds once logged in; while disconnected, it tries
 * connect every second, and each successful connect sends the login command. The class is also its
 * own MINA handler: received lines go to receiveJsonAndType, which passes them to MessageManager
 * by msgID. sendMessage reports each ChatMsg's outcome back through MessageManager. session and
 * isLogin are read by the daemon thread and MINA's threads, hence volatile.
 */
package com.elnera.mbm.socket;

import android.content.Context;

import com.elnera.mbm.http.Url;
import com.elnera.mbm.model.ChatMsg;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.service.MessageInfoService;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.LogUtil.LOG_ENUM;
import com.elnera.mbm.util.MinaInitChat;
import com.elnera.mbm.util.ProtoIds;
import com.elnera.mbm.util.Utils;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @ClassName: MessageMinaServer 
 * @Description: mina框架消息收发服务
 */
public class MessageMinaServer extends IoHandlerAdapter implements IMessageServer  {
	private static MessageMinaServer instance;
    private IoConnector connector; // 连接端
    /**
     * Replaced on every successful connect; null until the first connection completes.
     */
    public volatile IoSession session;//连接会话
    private Thread deamonThread;//心跳线程
    /**
     * Set once a login command has been written, and cleared in sessionClosed; the daemon sends
     * heartbeats only while it is true.
     */
    public volatile boolean isLogin = false;//是否登录用户
    private Context context;
    private ConnectFuture connectFuture;
    private MessageInfoService messageInfoService;
    
    private MessageMinaServer(Context context) {
        this.context = context;
        messageInfoService = MessageInfoService.getInstance();
    }
    
    /**
     * The context given on the first call is kept for the life of the process; later arguments are
     * ignored.
     */
    public static MessageMinaServer getInstance(Context context) {
        if (instance == null) {
            instance = new MessageMinaServer(context);
        }
        return instance;
    }

    @Override
    public void startServer() {
    	init();
    }
    
    @Override
    public void stopServer(){
		//关闭心跳
		if(deamonThread != null){
			// The daemon loop ends either at its Thread.interrupted check or when sleep throws
			// InterruptedException.
			deamonThread.interrupt();
		}
		closeConnect();
		if (connector != null) {
			// Disposing makes the connector unusable, so a later startServer must run init again
			// to build a new one.
			connector.dispose(true);
		}
    }
    
    /**
     * 初始化客户端连接
     */
    private void init() {

		TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName("UTF-8"));
		// Removes the codec's line length limit in both directions, so a long JSON line is never
		// rejected for size.
		factory.setDecoderMaxLineLength(Integer.MAX_VALUE);
		factory.setEncoderMaxLineLength(Integer.MAX_VALUE);
		
    	//创建连接对象，NioSocketConnector()--非阻塞的客户端程序
		connector = new NioSocketConnector(Runtime.getRuntime().availableProcessors());
		// A connect attempt fails after two seconds; the daemon then retries on its one-second
		// cycle.
		connector.setConnectTimeoutMillis(2000L);
		
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 600000);//设置空闲时间(秒)
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
        connector.getFilterChain().addLast("threadPool", new ExecutorFilter());//有序线程池：同一会话的消息按到达顺序处理
        //添加业务处理器类
        connector.setHandler(MessageMinaServer.getInstance(context));
        // The daemon must start after the connector exists, because its first check calls connect,
        // which uses connector.
        startDaemonThread();
    }
    
    /**
     * 连接到服务器
     */
    public synchronized void connect() {
        // Without network nothing happens, and the daemon simply tries again on its next pass.
        if (Utils.isNetworkAvailable(context)) {
                // 关闭之前的连接
                closeConnect();
            LogUtil.log(LOG_ENUM.INFO,"Mina is connecting to Server.IP:chat-server.example,port:" + Url.SERVER_PORT);
            // 连接到服务器：异步操作；connect连接的时候需要两个参数，一个是服务器地址，一个是服务器端口号，端口号参数是int型
            connectFuture = connector.connect(new InetSocketAddress("chat-server.example", Url.SERVER_PORT.intValue()));
            //等待连接创建完成
            connectFuture.awaitUninterruptibly();

            connectFuture.addListener(new IoFutureListener<ConnectFuture>() {
    			@Override
    			public void operationComplete(ConnectFuture _connectFuture) {
    				//移除监听
    				_connectFuture.removeListener(this);
    				
    				boolean isDone = _connectFuture.isDone();
    				
    				Throwable ex = _connectFuture.getException();
    				
    				boolean isConnect = _connectFuture.isConnected();
    				
    				// Only a finished attempt without an exception and with a live session is
    				// accepted; any other result is just logged.
    				if (isDone && ex == null && isConnect){
    					
    					session = _connectFuture.getSession();
                        sendLogin();
                        LogUtil.log(LOG_ENUM.INFO, "Connected on msg server!!!");
    				}else{
                        LogUtil.log(LOG_ENUM.ERROR, "Can not connect to msg server!!!");
    				}
    			}

    		});
        }

    }
    
    /**
     * 关闭连接
     */
    public void closeConnect() {
        try {
            if (session != null && session.isConnected()) {
                // close(true) drops the session at once, without waiting for pending writes.
                session.close(true);//强制关闭
            }
            if (connectFuture != null) {
                // Cancelling is harmless on a finished future and stops a pending attempt, so a
                // later connect never competes with an older one.
                connectFuture.cancel();
            }
            LogUtil.log(LOG_ENUM.INFO, "成功关闭Mina Socket链接");
        } catch (Exception e) {
            LogUtil.log(LOG_ENUM.ERROR, "关闭连接异常");
        }
    }
    
    /**
     * sessionCreated事件
     */
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
	}

    /**
     * 启动守护线程
     */
    public synchronized void startDaemonThread() {
        deamonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //定时校验Socket是否正常
                while (true && !Thread.interrupted()) {
                	LogUtil.log(LOG_ENUM.INFO, "正在检查socket 连接是否正常");
                    try {
                            if (!isConnected()) {
                                //如果Socket连接异常，重新连接
                                LogUtil.log(LOG_ENUM.ERROR, "Socket 异常,执行重新连接");
                                // ProtoIds.isSocketConn publishes the connection state to other
                                // code and chooses the sleep interval below.
                                ProtoIds.isSocketConn = false;
                                connect();
                            } else {
                                LogUtil.log(LOG_ENUM.INFO, "Socket 连接正常");
                                ProtoIds.isSocketConn = true;

                                if(isLogin){
                                    ChatMsg chatMsg = new ChatMsg();
                                    // The heartbeat has no MessageInfo, so sendMessage writes it
                                    // without updating any stored send state.
                                    chatMsg.setJsonMsg(MinaInitChat.LIVE);
                                    sendMessage(chatMsg);
                                }
                            }
                        if(ProtoIds.isSocketConn){
                            //30s循环检测一次
                            Thread.sleep(30 * 1000);
                        }else {
                            Thread.sleep(1 * 1000);
                        }                            
                    } catch (InterruptedException ex) {
                        //线程被中断时结束心跳
                        break;
                    } catch (Exception ex) {
                        // Any other failure is logged and the loop continues, so one bad pass does
                        // not stop the reconnect and heartbeat cycle.
                        LogUtil.log(LOG_ENUM.ERROR, ex.getMessage());
                    }
                }
            }
        });
        // Logs anything that escapes the loop's own catch blocks; once that happens the thread
        // ends and is not restarted.
        deamonThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
                LogUtil.log(LOG_ENUM.ERROR, ex.getMessage());
			}
		});
        deamonThread.start();
    }

    /** 
     * @Title: isConnected
     * @Description: 判断mina框架连接是否异常
     */
    public boolean isConnected() {
        // A session that is closing counts as disconnected, so the daemon reconnects instead of
        // writing heartbeats into it.
        return session != null && !session.isClosing() && session.isConnected();
    }        
    
    @Override
    public void messageSent(IoSession session, Object message) {
    }
    
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // TextLineCodecFactory delivers each line as a String, so toString returns the JSON text
        // unchanged.
        if (message != null)
            receiveJsonAndType(message.toString());
    }
    
    private void sendLogin() {
        // 每次连接都按当前账号重建登录指令（换账号、改密码后也能登录）
        MinaInitChat.init();
        String loginCmd = MinaInitChat.LOGIN;
        try {
        	JSONObject json = new JSONObject(loginCmd);
        	// The text-line encoder writes the JSONObject's toString, so the server sees one JSON
        	// line.
        	WriteFuture writeFuture = session.write(json);
            LogUtil.log(LOG_ENUM.ERROR, "登陆指令发送成功:"+json.toString());
            writeFuture.awaitUninterruptibly();
            // The write has already finished, so the listener runs at once. On failure it calls
            // sendLogin again, but only while the session is connected.
            writeFuture.addListener(new IoFutureListener<WriteFuture>() {
				
				@Override
				public void operationComplete(WriteFuture future) {
					Throwable ex = future.getException();
					
					//如果当次发送失败；同时连接正常，再次发送
					if(ex != null && isConnected() ){
						sendLogin();
					}
				}
			});
            // Set after the first write attempt, and it lets the daemon begin heartbeats on its
            // next pass.
            isLogin = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 通道级写入数据
     */
    public void sendMessage(final Object object){
        // With no session the message is dropped silently and its stored send state stays
        // unchanged.
        if(session != null){

        	// Callers must pass a ChatMsg; any other type throws ClassCastException here.
        	ChatMsg chatMsg = (ChatMsg)object;
        	try {
        		JSONObject json = new JSONObject(chatMsg.getJsonMsg());

				WriteFuture writeFuture = session.write(json);
	            writeFuture.awaitUninterruptibly();
	            // Send state is stored as "1" and set to 1 on failure, and "0" and 0 on success.
	            // Messages without a MessageInfo, such as heartbeats, are only logged.
	            if(!writeFuture.isWritten() && chatMsg.getMsg() != null){
	                LogUtil.log(LOG_ENUM.ERROR, "数据发送失败:"+chatMsg.getJsonMsg());
                    messageInfoService.updateSendState(chatMsg.getMsg().getUniqueid(), "1");
	                MessageInfo messageInfo = chatMsg.getMsg();
                    messageInfo.setSendState(1);
                    chatMsg.setMsg(messageInfo);
                    // The chat screen learns the result through MessageManager's what 11 message.
                    MessageManager.getInstance().refreshSendResultMsg(chatMsg);
	            }else{
	                LogUtil.log(LOG_ENUM.ERROR, "数据发送成功:"+chatMsg.getJsonMsg());
	                if(chatMsg.getMsg() != null) {
	                    messageInfoService.updateSendState(chatMsg.getMsg().getUniqueid(), "0");
	                    MessageInfo messageInfo = chatMsg.getMsg();
	                    messageInfo.setSendState(0);
	                    chatMsg.setMsg(messageInfo);
	                    MessageManager.getInstance().refreshSendResultMsg(chatMsg);
	                }
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * 关闭事件触发
     */
    public void sessionClosed(IoSession session) {
        LogUtil.log(LOG_ENUM.ERROR, "session has been closed");
        // Clearing isLogin stops heartbeats until the next connect logs in again.
        isLogin = false;
    }
    
    /**
     * idle事件处理
     */
    public void sessionIdle(IoSession session, IdleStatus status) {
        LogUtil.log(LOG_ENUM.INFO, "session idle state:" + status);
    }

    /**
     * 异常事件处理
     */
    @Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		LogUtil.log(LOG_ENUM.INFO, "exception cause:"+cause);
	}
    
    
    
    public void receiveJsonAndType(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A line without an integer msgID throws, and the catch below logs it and drops the
            // line.
            int msgID = jsonObject.getInt("msgID");
            LogUtil.log(LOG_ENUM.ERROR, "receive JSon is :["+message+"]");
            switch (msgID) {
                case 2://普通消息
                case 12:// 大喇叭消息
                case 108://系统发来的消息
                case 107://禁言
                case 110://解禁言
                case 4:
                case 104://是否读取消息Ack(已读)
                case 109:
                    // All online types share MessageManager's parser, which switches on msgID
                    // again.
                    MessageManager.getInstance().addToOnLineMsg(message);
                    break;
                case 103://离线消息
                    MessageManager.getInstance().addToOfflineMsg(message);
                    break;
                case 105://已在其它地方登陆，断开连接

                    LogUtil.log(LOG_ENUM.ERROR, "您已经在其它地方登陆");
                    // Stopping interrupts the daemon, so it makes no automatic reconnect after
                    // logging in elsewhere. The message is then passed on so MessageManager can
                    // tell the current screen.
                    stopServer();
                    //通知界面
                    MessageManager.getInstance().addToOnLineMsg(message);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log(LOG_ENUM.ERROR, "ReceiveJSonAndType JSon is error...");
        }
    }
    
}
