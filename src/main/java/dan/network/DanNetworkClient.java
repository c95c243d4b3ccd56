/*
 * Client side of the network layer: it keeps the listener, message factory, name and port from
 * construction, and builds the DanNetworkConnectionClient that does the work only when startClient
 * runs, using the timeouts and error limits inherited from DanNetworkClientServer. sendMessage and
 * close forward to that connection, so startClient must come before either.
 */
package dan.network;

import dan.keyreader.util.KeyReaderProperties;
import dan.network.listeners.DanNetworkClientListener;
import dan.network.util.DanNetworkClientServer;
import dan.network.util.DanNetworkConnectionClient;
import dan.util.AdapterUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class DanNetworkClient<E extends DanNetworkMessage>
    extends DanNetworkClientServer<E> {
  final private boolean iKeyReadingThreadingChange1 = KeyReaderProperties.getInstance().getKeyThreadingChange1();
  private DanNetworkClientListener<E> iClientListener;
  private DanNetworkMessageAbstractFactory<E> iMessageFactory;
  private DanNetworkConnectionClient<E> iClient;
  private String iClientName;
  private int iPortNr;

  public DanNetworkClient(final DanNetworkClientListener<E> pClientListener, final DanNetworkMessageAbstractFactory<E> pMessageFactory,
          final String pClientName, final int pPortNr) {
    assert pMessageFactory != null;
    assert pClientName != null;
    assert pPortNr > 0;

    iClientListener = pClientListener;
    iMessageFactory = pMessageFactory;
    iClientName = pClientName;
    iPortNr = pPortNr;
  }

  /**
   * Shared by every client; while it is true and the KeyReaderProperties flag held in
   * iKeyReadingThreadingChange1 is set, startClient holds back.
   */
  public static final AtomicBoolean sReadingThread = new AtomicBoolean(false);

  public void startClient() {
    // Wait until the key reading thread has finished
    if (iKeyReadingThreadingChange1 && sReadingThread.get()) {
      // Polls every 500 ms; an interrupt is only printed and the wait goes on, so this returns
      // only once the flag turns false.
      while (sReadingThread.get()) {
        try {
          Thread.sleep(500);
        }
        catch (final InterruptedException pEx) {
          pEx.printStackTrace();
        }
      }
    }

    iClient = new DanNetworkConnectionClient<E>(iClientListener, iMessageFactory, iClientName, iPortNr, getSocketTimeout(),
            getKeepAliveTime(), getTimeforInitializing(), getMaxErrorCountRead(), getMaxErrorCountWrite());
  }

  @Override
  public void sendMessage(final E pMessage)
    throws Exception {
    iClient.sendMessage(pMessage);
  }

  @Override
  public void close() {
    try {
      iClient.close();
    }
    catch (final RuntimeException pEx) {
      AdapterUtil.printStackTrace(pEx);
    }
    // After close there is no connection, so sending fails until startClient builds a new one.
    iClient = null;
  }
}
