/*
 * Holds five sync values (a client count, a phase, a last id, a db key and a token) and turns them
 * into a Base64-wrapped JSON string that can travel in a URL, then reads them back. The string
 * constructor decodes and parses such a string, encode() writes the same JSON keys and wraps them
 * in Base64, and toString() gives a readable form.
 */
package asp.rs.media.util;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncKey {
	
	/**
	 * Each int starts at -1 and stays -1 when its key is absent from the input.
	 */
	private int clientCount = -1;
	private int phase = -1;
	private int lastId = -1;
	private String dbKey = new String();
	private String token = new String();
	
	
	public SyncKey(){
		
	}
	
	public SyncKey(String key){
		// decodeBase64 accepts both the standard and the URL-safe alphabet, so strings from
		// encode() read back here.
		String str = new String(Base64.decodeBase64(key));

		try {
			JSONObject content = new JSONObject(str);
			this.clientCount = content.getInt("c");
			this.phase   = content.getInt("i");
			this.lastId  = content.getInt("j");
			this.dbKey   = content.getString("v");
			this.token   = content.getString("t");
		} catch (Exception e) {
			// malformed key: fields read so far are kept, the rest keep their defaults
		}
		
		
	}
	
	/**
	 * @return encoded key string
	 */
	public final String encode(){
		
		JSONObject object = new JSONObject();
		try {
			object.put("c", this.clientCount);
			object.put("i", this.phase);
			object.put("j", this.lastId);
			object.put("v", this.dbKey);
			object.put("t", this.token);
		} catch (JSONException e) {
			// will not happen
		}
		// URL-safe output has no padding and uses - and _ in place of + and /.
		return Base64.encodeBase64URLSafeString(object.toString().getBytes()); // for url safe
	}

	@Override
	public String toString() {
		

		final StringBuffer syncKey = new StringBuffer();
		syncKey.append( "[" );
		syncKey.append( "c:" + this.clientCount );
		syncKey.append( ",v:" + this.dbKey );
		syncKey.append( ",i:" + this.phase );
		syncKey.append( ",j:" + this.lastId );
		syncKey.append( ",t:" + this.token );
		syncKey.append( "]" );
		
		return syncKey.toString();
	}

	public final int getClientCount() {
		return clientCount;
	}

	public final void setClientCount(int clientCount) {
		this.clientCount = clientCount;
	}

	public final int getPhase() {
		return phase;
	}

	public final void setPhase(int phase) {
		this.phase = phase;
	}

	public final int getLastId() {
		return lastId;
	}

	public final void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public final String getDbKey() {
		return dbKey;
	}

	public final void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}
	
	/**
	 * Prints the decoded text of a fixed sample to standard error.
	 */
	public static void main(String args[]){
		
		byte[] base64 = "Yz0xLGo9MzEsdj0xMzk2NTA5NjgzMDE2".getBytes();
		
		String decodeBase64 = new String(Base64.decodeBase64(base64));
		System.err.println(decodeBase64);
		
		
	}
	
}
