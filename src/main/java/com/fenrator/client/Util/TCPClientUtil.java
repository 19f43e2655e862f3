package com.fenrator.client.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * TCP客户端通信工具类
 * @ClassName: TCPClientUtil 
 */
public class TCPClientUtil {
	/**
	 * 发送接收socket
	 */
	private static Socket sock = null; 
	
	/**
	 * 关闭Socket
	 * @Method close 
	 * @throws Exception
	 */
	public final static void close() throws Exception {
		// Throws NullPointerException if send has never run, because sock is still null.
		sock.close();
	}
	
	/**
	 * TCP发送
	 * @Method send 
	 * @param sendMsg
	 * @return
	 */
	public final static synchronized String send(String sendMsg,String ip,int port) {
		// length() is never negative, so only null is replaced by a single space.
		if ((sendMsg == null) || (sendMsg.length() < 0)) {
			sendMsg = " ";
		}
		String returnstr=null; 
		try { 
			InetAddress serverAddr = InetAddress.getByName(ip);
			// The socket is kept in a shared static field, so sends run one at a time.
			sock = new Socket(serverAddr, port); 
			BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());  
			BufferedInputStream bis = new BufferedInputStream(sock.getInputStream());  
			// Encoded with the platform default charset; the reply below is decoded with the same
			// one.
			byte[] sendbyte=sendMsg.getBytes();  
			bos.write(sendbyte); 
			bos.flush();  
			byte[] buf=new byte[1024];    
            // Reads until the server closes, so a longer reply, or one split across packets, is
            // whole.
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int len;
            while ((len = bis.read(buf)) != -1) {  
            	reply.write(buf, 0, len);
            } 
            if (reply.size() > 0) {  
            	returnstr=new String(reply.toByteArray());   
            } 
		} catch (Exception e) { 
			e.printStackTrace();
		}finally {
			try { 
				close();
			}catch (Exception e) { 
			} 
		}
		// Returns null on any error or when the server closes without sending data.
		return returnstr; 
	}
}
