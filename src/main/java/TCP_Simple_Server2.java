import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class TCP_Simple_Server2 extends JFrame implements ActionListener, Runnable {
	private static final long serialVersionUID = 1L;
	private Container co;
	private JLabel[] lb = new JLabel[2];
	private JButton[] bt = new JButton[2];
	private JTextField[] tf = new JTextField[2];
	private JTextArea ta = new JTextArea(4, 20);
	private JScrollPane scrollPane = new JScrollPane(ta);
	private CopyOnWriteArrayList<Socket> connections; // safe to change while disconnect() loops over it
	private ServerSocket serversocket;
	private boolean started = false;
	private AtomicInteger client_count = new AtomicInteger();
	private int port;

	public TCP_Simple_Server2(String name) {
		super(name); // setze Titel für das Fenster
		connections = new CopyOnWriteArrayList<>(); // Liste für alle Verbindungen
		this.setLocation(300, 300); // setze Position des Fensters
		this.setSize(390, 286); // setze Groesse des Fensters
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // setze fensterschließen's Button
		co = getContentPane(); // Container um Buttons, Textfelder,
								// Textbereiche ... zu organisieren
		co.setLayout(null); // leeres Layout
		
		String[] buttonTexts = {"Listen", "Stop Listen"};
		for (int i = 0; i <= 1; i++) { // erstelle alle benoetigten Buttons
			bt[i] = new JButton(buttonTexts[i]); // erstelle neuen Button und fuege
										// Button Beschreibung hinzu
			bt[i].addActionListener(this); // erhalte ActionEvent aller Buttons
			co.add(bt[i]); // fuege Button dem Container hinzu
		}
		bt[0].setBounds(160, 25, 100, 25);
		bt[1].setBounds(270, 25, 100, 25);
		// Stop stays disabled until a ServerSocket exists.
		bt[1].setEnabled(false);

		String[] labelTexts = {"Local Port", "Receive Data"};
		for (int i = 0; i <= 1; i++) {
			lb[i] = new JLabel(labelTexts[i]);
			co.add(lb[i]);
		}
		lb[0].setBounds(75, 3, 100, 25);
		lb[1].setBounds(5, 50, 100, 25);
		
		for (int i = 0; i <= 1; i++) {
			tf[i] = new JTextField();
			co.add(tf[i]);
		}
		// tf[1] holds the port and tf[0] is the status bar.
		tf[1].setBounds(75, 25, 80, 20); // setze die Position und die Groesse
											// des Objekts im Container
		tf[0].setBounds(5, 225, 365, 25);
		tf[0].setEditable(false);
		tf[0].setText("Statusbar");
		scrollPane.setBounds(5, 75, 365, 140); // (x, y, Width, Height)
		ta.setEditable(false);
		co.add(scrollPane);
		this.setVisible(true); // fenster zeichnen
	}

	public void actionPerformed(ActionEvent e) {
		// The action command is the button text from buttonTexts.
		if (e.getActionCommand() == "Listen") { // erstelle TCP-Server
			listen();
		} else if (e.getActionCommand() == "Stop Listen") { // beende Verbindungen und schließe ServerSocket
			disconnect();
		}
	}

	public void listen() {
		// If the field is empty, Listen does nothing.
		if (tf[1].getText().isEmpty() == false) { // teste ob das Textfeld nicht
													// leer ist
			try {
				port = Integer.parseInt(tf[1].getText());
				// The ServerSocket is created only once per Listen/Stop cycle. disconnect() resets
				// started, so the next Listen binds the port again.
				if (started == false) {
					serversocket = new ServerSocket(port); // erstelle neuen ServerSocket auf Port,
									// welche aus den Textfeld ausgelesen wurde
					started = true;
				}
				new Thread(this).start();
				bt[0].setEnabled(false); // Buttons umschalten
				bt[1].setEnabled(true);
				tf[1].setEditable(false); // Textfeld sperren
				tf[0].setText("Waiting for clients"); // setze Statusbar auf
													// Wartend
			} catch (IOException | IllegalArgumentException e) { // wenn ein Fehler auftritt, auch bei ungueltigem Port
				tf[0].setText("error: " + e.getMessage()); // zeige Fehler in Statusbar
			}
		}
	}

	public void disconnect() {
		started = false;
		try {
			for (Socket so : connections)
				if (so != null && so.isBound()) // nur vorhandene, gebundene Verbindungen
					so.close(); // Schließe Verbindungsstream
			// Closing the ServerSocket ends the thread blocked in accept().
			serversocket.close(); // Schließe Serverstream
			bt[0].setEnabled(true); // Button einschalten
			bt[1].setEnabled(false); // Button ausschalten
			tf[1].setEditable(true); // Textfeld einschalten
			tf[0].setText("Serversocket closed"); // setze Statusbar auf
												// Stopp
		} catch (Exception e) { // wenn ein Fehler auftritt
			tf[0].setText("error: " + e.getMessage()); // zeige Fehler in Statusbar
		}
	}

	// Thread
	public void run() { // Thread-Funktion des Objekts
		// Only a thread whose accept() succeeded counts as a client. When disconnect() closes the
		// ServerSocket, the waiting accept() throws, and the count stays unchanged.
		boolean bounded = false; // Hilfsvariable um Socketattribut bind() abzufragen
		Socket socket = null;
		try {
			socket = serversocket.accept(); // Erstelle Socket für einen potentiellen Client
			InputStream in = socket.getInputStream(); // hole InputStream des Sockets
			client_count.incrementAndGet(); // Client Verbindung +1
			connections.add(socket); // Füge Client zu Verbindungsliste hinzu
			bounded = true; // Socket Objekt ist nun gebunden
			tf[0].setText(client_count + "Client(s) connected"); // setze Statusbar auf
														// Verbundene Clients
			new Thread(this).start(); // Wartet auf neue Clients
			int sign; // hält ein byte wert
			// read() returns -1 when the client closes. A socket closed by disconnect() makes
			// read() throw instead, which also ends this thread.
			while ((sign = in.read()) != -1) // Lies byte von Stream
				if (sign != 0) // teste ob nullbyte
					ta.append(String.valueOf((char) sign)); // Daten an Textarea anhaengen
		} catch (IOException e) {// wenn ein Fehler auftritt
			tf[0].setText("error: " + e.getMessage()); // zeige Fehler in
																// Statusbar
		} finally {
			if (bounded) { // wenn Socket gebunden war
				connections.remove(socket); // Client aus Verbindungsliste entfernen
				try {
					socket.close(); // Schließe Verbindungsstream
				} catch (IOException e) { // the status bar shows the count next, so there is nothing to report
				}
				client_count.decrementAndGet(); // Client Verbindung -1
				tf[0].setText(client_count + "Client(s) connected"); // setze Statusbar
																// auf Verbundene
																// Clients
			}
		}
	}

	public static void main(String[] args) {
		new TCP_Simple_Server2("TCP Simple Server"); // erstellt neues TCP_Simple_Server2-Objekt und
											// vergibt Titel für das Fenster
	}
}
