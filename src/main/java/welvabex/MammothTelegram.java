package welvabex;

public class MammothTelegram {

	static final int PROT_OK = 0;				// OK, not acceptable from other side
	static final int PROT_UNKNOWN = -1; 		// unknown message
	static final int PROT_ERROR = -2;			// protocol error, corrupted telegrams
	static final int PROT_UNSUPPORTED = -3;		// Unsupported
	static final int PROT_EMPTY = -4;			// Empty line

	static final int PROT_HS_REQ = 100; 		// Initial handshake, following args: hash algo, chunksize, number of files
	static final int PROT_HS_ACK = 101; 		// Hnadshake succeded
	static final int PROT_HS_NAK = 104; 		// Handshake fail

	static final int PROT_RTS_RTS = 200; 		// Ready to send filename
	static final int PROT_RTS_NOMATCH = 201; 	// Sender has different file
	static final int PROT_RTS_DISKFULL = 203;	// Out of space when copying
	static final int PROT_RTS_FILENEW = 205; 	// File doesn't exist on receiver
	static final int PROT_RTS_FILEDONE = 206; 	// File is completely OK
	static final int PROT_RTS_PARTDONE = 207; 	// File is as far as OK
	static final int PROT_RTS_NOPERM = 208;		// File permissions on reciever out of range
	
	static final int PROT_CHUNK_CHUNK = 300;	// Chunk of file to write at n
	static final int PROT_CHUNK_DISKFULL = 302; // Diskfull at receiving end
	static final int PROT_CHUNK_NOMATCH = 308;	// Complete file nomatch after copy
	static final int PROT_CHUNK_DONE = 309;		// Succesfull complete file copy

	public int status;
	public String command;
	public String[] data;

	/**
	 * Parses "COMMAND:status:args..." split on ':'. A null line gives PROT_EMPTY; a missing
	 * argument or a non-numeric status lands in the catch as PROT_ERROR.
	 */
	MammothTelegram(String c) {
		try {
			if (c == null) {
				this.command = "";
				this.status = PROT_EMPTY;
			} else {
				// split drops trailing empty fields, so an empty last argument counts as missing.
				String[] parts = c.split(":");
				this.command = "";
				// With fewer than two fields command stays "" and the status ends up
				// PROT_UNSUPPORTED.
				if (parts.length >= 2){
					this.command = parts[0];
					this.status = Integer.parseInt(parts[1]);
				}
				
				if(this.command.equals("HS")) {
					// Only a request fills the slots; ACK and NAK keep three null entries.
					this.data = new String[3];  // let's not reuse arrays, we always need 3 positions.
					if(this.status == PROT_HS_REQ){
						this.data[0] = parts[2];
						this.data[1] = parts[3];
						this.data[2] = parts[4];
					}
				} 
				else if(this.command.equals("CHUNK")) {
					// Other CHUNK statuses leave data null.
					if(this.status == PROT_CHUNK_CHUNK) {
						this.data = new String[3];
						this.data[0] = parts[2];
						this.data[1] = parts[3];
						this.data[2] = parts[4];
					}
				}
				else if(this.command.equals("RTS")) {
					// Every RTS telegram needs at least one argument; slots not filled for its
					// status stay null.
					this.data = new String[3];
					this.data[0] = parts[2];
					if(this.status == PROT_RTS_PARTDONE){
						this.data[1] = parts[3];
					}
					if(this.status == PROT_RTS_RTS) {
						this.data[1] = parts[3];
						this.data[2] = parts[4];
					}
				}
				else {
					this.status = PROT_UNSUPPORTED;
				}	
			}
		}
		catch (Exception e) {
			WelvaBexView.Log("Couldn't parse telegram '" + c + "': " + e, 20);
			this.command = "";
			this.status = PROT_ERROR;
		}
	}
	
	/**
	 * Builds a telegram without arguments; data is null.
	 */
	MammothTelegram(String c,int s){
		this.command = c;
		this.data = null;
		this.status = s;
	}

	public String toString(){
		return "(MammothTelegram: cmd=" + this.command + "; status=" + this.status + ")";
	}

}
