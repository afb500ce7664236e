/*
 * Runs one connection as a thread: it reads newline-terminated telegrams until a handshake status
 * fixes its role, then passes itself and the last telegram to a sender or receiver role object,
 * looping while connected. SetFileToSend collects every regular file under a chosen path into a
 * list, and getNextFile walks it with a cursor. Go chooses the digest and chunk size and announces
 * them in a handshake line. Go writes through the writer that run creates, so run must have opened
 * the streams first.
 */
package welvabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class MammothSocket extends Thread {

	Socket sock;
	String filetosend;
	String filesroot;

	public boolean connected;

	int state;
	// 0: undecided, 1: sender, 2: receiver, 3: stop
	int role;
	int chunksize;
	int numberoffiles;
	int chunktries;

	/**
	 * Index of the next entry of filestosend to hand out; reset only by the constructor.
	 */
	int filepointer;

	static final int STATE_IDLE = 0;
	static final int STATE_HANDSHAKE = 1;
	static final int STATE_CHUNK = 2;

	MessageDigest md;
	PrintWriter out;
	LineInputStream in;
	Vector<String> filestosend;
	String target;

	MammothSocket(Socket s) {
		sock = s;
		state = STATE_IDLE;
		role = MammothRole.ROLE_NONE;
		connected = true;
		filepointer = 0;
		filestosend = new Vector<String>();
		filesroot = "";
		chunktries = 3;
	}

	// grap the next file from the list of files
	public MammothFile getNextFile(){
		MammothFile r;
		try {
			// The pointer advances even when get fails; once it reaches the list size, Vector.get
			// throws and the null result marks the end of the list.
			r = new MammothFile(filestosend.get(filepointer++), md);
		}
		catch(ArrayIndexOutOfBoundsException e){
			r = null;
		}
		return r;
	}
	
	public int getNumberOfFiles(){ return filestosend.size(); }
	public String getRelativePath(MammothFile file){
		// Drops the root and one separator, e.g. root "/data" and file "/data/a/b.txt" give
		// "a/b.txt".
		return file.getAbsolutePath().substring(filesroot.length()+1);
	}
		
	public void run() {
		WelvaBexView.Log("Started socket, let's do a transfer! " + sock.getRemoteSocketAddress().toString(), 40);
		MammothTelegram result = null;
		MammothRole mrole = null;
		try {
			in = new LineInputStream(sock.getInputStream());
			out = new PrintWriter(sock.getOutputStream(), true);
			while(connected){
				// read telegrams until the handshake decides our role
				while(role==MammothRole.ROLE_NONE){
					String line = in.readLine();
					
					// A null line at end of stream becomes PROT_EMPTY and aborts.
					result = new MammothTelegram(line);
					switch(result.status){
						case MammothTelegram.PROT_EMPTY:
							WelvaBexView.Log("Other side disconnected. Stop.",30);
							role = MammothRole.ROLE_ABORT;
							break;
						case MammothTelegram.PROT_ERROR:
							WelvaBexView.Log("Incorrect telegram received. Stop.",30);
							role = MammothRole.ROLE_ABORT;
							break;
						case MammothTelegram.PROT_HS_REQ:
							// A request means the peer started the handshake, so the peer sends
							// and this side receives.
							WelvaBexView.Log("Handshake REQ received. We will be receiver.", 40);
							setTarget(WelvaBexView.trgt);
							role = MammothRole.ROLE_RECEIVER;
							break;
						case MammothTelegram.PROT_HS_ACK:
							WelvaBexView.Log("Handshake ACK received. We will be sender.", 40);
							role = MammothRole.ROLE_SENDER;
							break;
						case MammothTelegram.PROT_HS_NAK:
							WelvaBexView.Log("Handshake NAK received. Stop.", 40);
							role = MammothRole.ROLE_ABORT;
							break;
						default:
							WelvaBexView.Log("Received unknown data: " + line + " " + result, 20);
							break;
					}
					
				}
				
				switch(role){
					case MammothRole.ROLE_SENDER:
						mrole = new MammothSender();
						break;
					case MammothRole.ROLE_RECEIVER:
						mrole = new MammothReceiver();
						break;
					case MammothRole.ROLE_ABORT:
						WelvaBexView.Log("Connection aborted.", 20);
						Cancel();
						break;
					default:
						WelvaBexView.Log("Created unknown role: " + role + ". Stop. (this shouldn't happen)", 20);
						Cancel();
				}
				
				// On abort no role object is built, and Cancel has cleared connected, so the outer
				// loop ends.
				if(mrole != null) {
					WelvaBexView.Log("Running role: " + role, 50);
					mrole.Run(this,result);
				}

			}
		}
		catch (IOException e){
			WelvaBexView.Log("Problem in setting up: " + e.toString(), 20);
		}
		WelvaBexView.Log("Stopped socket." + sock.getRemoteSocketAddress().toString(), 40);
	}

	
	public int SetFileToSend(String f){
		filestosend = new Vector<String>();
		
		try {
			File ff = new File(f);
			// Using the parent as root keeps the chosen item's own name in relative paths, e.g.
			// choosing "/data/photos" yields "photos/x.jpg".
			filesroot = ff.getParent();
		}
		catch (Exception e){
			WelvaBexView.Log("Could not find file root: " + e.toString(), 40);
		}
		return __SetFileToSend(f);
	}
	
	// safe away the file tree
	private int __SetFileToSend(String f) {
		File ff = new File(f);
		if (ff.isDirectory())
		{
			// Without this, children would be joined with a doubled separator.
			if(f.charAt(f.length()-1) == File.separatorChar) {
				f = f.substring(0,f.length()-1);
			}
			String[] l = ff.list();
			for(int p = 0; l != null && p < l.length; p++) {   // null: the folder cannot be read
				__SetFileToSend(f + File.separator + l[p]);  // recursive
			}
		} else if (ff.isFile()) {
			filestosend.add(f);
		}
		WelvaBexView.Log("File tree loaded: " + filestosend.size() + " file(s)", 40);
		// Each recursive call returns the running total, so the outermost call returns the full
		// file count.
		return filestosend.size();
	}

	public void setTarget(String s){ target = s; }

	/**
	 * Telegram lines and the chunk bytes that follow them are read from this one buffered
	 * stream, so no chunk byte is taken ahead by a line reader.
	 */
	static class LineInputStream extends BufferedInputStream {
		LineInputStream(InputStream s){ super(s); }

		// A line ends at '\n', a '\r' before it is dropped; null at the end of the stream.
		public String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while((b = read()) != '\n'){
				if(b == -1){
					if(line.size() == 0) return null;
					break;
				}
				line.write(b);
			}
			// Bytes are turned into text with the platform default charset.
			String s = line.toString();
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}
	}
	
	
	public void Cancel(){
		try {
			sock.close();
			// connected is cleared only when close succeeds; a failed close leaves the run loop
			// going.
			connected = false;
		}
		catch (IOException e){
			WelvaBexView.Log("IOException in socket.close():" + e, 20);
		}
	}

	
	public void Go(String h,int _chunksize) {
		WelvaBexView.Log("Starting handshake, figuring out roles.", 40);
		try {
			chunksize = _chunksize;
			// On an unknown algorithm nothing is sent and md keeps its earlier value.
			md = MessageDigest.getInstance(h);
			// With "SHA-1", 65536 and 12 files the line is "HS:100:SHA-1:65536:12", whose last
			// three fields the receiving telegram parser stores in order.
			out.println("HS:100:" + h + ":" + chunksize + ":" + getNumberOfFiles());
		} catch (NoSuchAlgorithmException e) {
			WelvaBexView.Log("Digest algorithm '" + h + "' not supported: " + e, 30);
		} catch (Exception e) {
			WelvaBexView.Log(e.toString(), 20);
		}
	}

	
}
