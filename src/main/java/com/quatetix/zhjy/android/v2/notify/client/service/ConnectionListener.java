package com.quatetix.zhjy.android.v2.notify.client.service;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * The Interface ConnectionListener.
 */
public interface ConnectionListener {

  /**
   * Session idle.
   */
  public abstract void sessionIdle(IoSession session, IdleStatus status);

  /**
   * The method responsible for handling Connection exceptions.
   */
  public abstract void exceptionCaught(IoSession session, Throwable cause);

  /**
   * ClientHandler calls these two when the MINA session of the owning client closes or opens.
   */
  public void sessionClosed(IoSession session) throws Exception;

  public void sessionOpened(IoSession session) throws Exception;

}
