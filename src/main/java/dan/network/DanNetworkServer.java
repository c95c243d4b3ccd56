/*
 * Server side of the network layer: startServer runs an accept loop that opens a
 * DanNetworkConnectionServer on the port and collects each accepted DanNetworkConnectionClient in
 * iConnectionList. The caller's listeners are wrapped so that a closing connection removes itself
 * from that list. sendMessage broadcasts to every listed connection and close stops the loop and
 * closes them all; both lock iConnectionList, and iStopRequest is the flag shared between the
 * accept loop and close.
 */
package dan.network;

import dan.network.listeners.DanNetworkClientListener;
import dan.network.listeners.DanNetworkServerListener;
import dan.network.util.DanNetworkClientServer;
import dan.network.util.DanNetworkConnectionClient;
import dan.network.util.DanNetworkConnectionServer;
import dan.util.AdapterUtil;
import dan.util.DanRunnableAdapterUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class DanNetworkServer<E extends DanNetworkMessage>
    extends DanNetworkClientServer<E> {
  private DanNetworkServerListener<E> iServerListener;
  private DanNetworkMessageAbstractFactory<E> iMessageFactory;
  /**
   * Volatile because the accept loop reads it while close or the loop's own error handling sets
   * it.
   */
  private volatile boolean iStopRequest = false;
  private int iPortNr;
  /**
   * Copy-on-write so the accept loop and the close callbacks can add and remove while a broadcast
   * iterates.
   */
  private final CopyOnWriteArrayList<DanNetworkConnectionClient<E>> iConnectionList = new CopyOnWriteArrayList<DanNetworkConnectionClient<E>>();

  public DanNetworkServer(final DanNetworkServerListener<E> pServerListener, final DanNetworkMessageAbstractFactory<E> pMessageFactory,
          final int pPortNr) {
    assert pServerListener != null;
    assert pMessageFactory != null;

    iServerListener = pServerListener;
    iMessageFactory = pMessageFactory;
    iPortNr = pPortNr;
  }

  /**
   * Hands startServerSocket to a DanKeyReaderServerRunnable and starts it.
   */
  public void startServer() {
    new DanKeyReaderServerRunnable().start();
  }

  class DanKeyReaderServerRunnable
      extends DanRunnableAdapterUtil {
    public DanKeyReaderServerRunnable() {
      super("DanNetworkServer - ServerSocket");
    }

    @Override
    public void runInternal() {
      startServerSocket();
    }
  }

  protected void startServerSocket() {
    DanNetworkConnectionServer<E> lConnection = null;
    try {
      // The wrapped listener lets every connection this server creates report its own close back
      // to iConnectionList.
      lConnection = new DanNetworkConnectionServer<E>(new DanNetworkServerListenerServerWrapper(iServerListener), iMessageFactory,
              iPortNr, getSocketTimeout(), getSocketTimeout(), getKeepAliveTime());
    }
    catch (final IOException e) {
      AdapterUtil.err(e.toString());
      // Failing to open the port marks the server stopped and gives up; nothing is retried.
      iStopRequest = true;
      return;
    }
    while (!iStopRequest) {
      try {
        // A timeout from waitForClient is expected and just loops again, which lets a stop request
        // be noticed between waits; any other exception ends the loop.
        final DanNetworkConnectionClient<E> lClient = lConnection.waitForClient();
        iConnectionList.add(lClient);
      }
      catch (final SocketTimeoutException e) {
        // do nothing
      }
      catch (final Exception pEx) {
        AdapterUtil.printStackTrace(pEx);
        AdapterUtil.err("loop - " + pEx.toString());
        iStopRequest = true;
      }
    }
    // Reached once iStopRequest is set, whether by close or by an error above.
    lConnection.close();
  }

  class DanNetworkServerListenerServerWrapper
      implements DanNetworkServerListener<E> {
    private DanNetworkServerListener<E> iOrgDanNetworkServerListener;

    DanNetworkServerListenerServerWrapper(final DanNetworkServerListener<E> pOrgDanNetworkServerListener) {
      iOrgDanNetworkServerListener = pOrgDanNetworkServerListener;
    }

    @Override
    public void closed() {
      iOrgDanNetworkServerListener.closed();
    }

    @Override
    public DanNetworkClientListener<E> getClientListener() {
      // Each new client gets a fresh wrapper around the caller's client listener.
      return new DanNetworkClientListenerServerWrapper(iOrgDanNetworkServerListener.getClientListener());
    }

    @Override
    public void open() {
      iOrgDanNetworkServerListener.open();
    }
  }

  class DanNetworkClientListenerServerWrapper
      implements DanNetworkClientListener<E> {
    private DanNetworkClientListener<E> iOrgDanNetworkClientListener;
    private DanNetworkConnectionHandler<E> iClient;

    DanNetworkClientListenerServerWrapper(final DanNetworkClientListener<E> pOrgDanNetworkClientListener) {
      iOrgDanNetworkClientListener = pOrgDanNetworkClientListener;
    }

    @Override
    public void setDanNetworkConnectionHandler(final DanNetworkConnectionHandler<E> pClient) {
      // Kept so closed can find this connection in iConnectionList.
      iClient = pClient;
      iOrgDanNetworkClientListener.setDanNetworkConnectionHandler(pClient);
    }

    @Override
    public void closed() {
      // Removed before the caller's listener is told, so a broadcast started from that callback
      // skips this connection.
      iConnectionList.remove(iClient);
      iOrgDanNetworkClientListener.closed();
    }

    @Override
    public void handleMessage(final E pMessage) {
      iOrgDanNetworkClientListener.handleMessage(pMessage);
    }

    @Override
    public void open() {
      iOrgDanNetworkClientListener.open();
    }
  }

  @Override
  public void sendMessage(final DanNetworkMessage pMessage) {
    synchronized (iConnectionList) {
      // Iterates over a copy and logs each failure, so one broken connection does not stop
      // delivery to the others.
      for (final DanNetworkConnectionClient<E> lClient : new ArrayList<DanNetworkConnectionClient<E>>(iConnectionList)) {
        try {
          lClient.sendMessage(pMessage);
        }
        catch (final Throwable pEx) {
          AdapterUtil.printStackTrace(pEx);
        }
      }
    }
  }

  @Override
  public void close() {
    // The accept loop only sees this after waitForClient returns or times out.
    iStopRequest = true;
    synchronized (iConnectionList) {
      while (!iConnectionList.isEmpty()) {
        // Taking from the front until empty, with close errors ignored, drains every connection
        // even if some fail to close.
        final DanNetworkConnectionClient<E> lClient = iConnectionList.remove(0);
        try {
          lClient.close();
        }
        catch (final Exception e) {
          // do nothing
        }
      }
    }
  }
}
