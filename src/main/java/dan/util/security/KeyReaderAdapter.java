/*
 * Passes the command-line arguments unchanged to DanKeyReaderAdapter.main.
 */
package dan.util.security;

public class KeyReaderAdapter {

	public static void main(String[] args) {
		dan.keyreader.DanKeyReaderAdapter.main(args);
	}

}
