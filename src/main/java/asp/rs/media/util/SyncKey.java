package asp.rs.media.util;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncKey {
	
	/**
	 * -1 and the empty strings stay for any field a parsed key did not supply, and encode writes
	 * them out as they are.
	 */
	private int counter = -1;
	private int index = -1;
	private int offset = -1;
	private String value = new String();
	private String token = new String();
	
	
	public SyncKey(){
		
	}
	
	public SyncKey(String key){
		String str = new String(Base64.decodeBase64(key));

		try {
			JSONObject content = new JSONObject(str);
			this.counter = content.getInt("c");
			this.index   = content.getInt("i");
			this.offset  = content.getInt("j");
			this.value   = content.getString("v");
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
			object.put("c", this.counter);
			object.put("i", this.index);
			object.put("j", this.offset);
			object.put("v", this.value);
			object.put("t", this.token);
		} catch (JSONException e) {
			// will not happen
		}
		// URL-safe alphabet with no padding, so the key can sit in a query string unescaped;
		// decodeBase64 in the constructor reads this alphabet too. getBytes here and new String
		// there both use the platform default charset, so non-ASCII values round-trip only between
		// matching defaults.
		return Base64.encodeBase64URLSafeString(object.toString().getBytes()); // for url safe
	}

	@Override
	public String toString() {
		

		final StringBuffer syncKey = new StringBuffer();
		syncKey.append( "[" );
		syncKey.append( "c:" + this.counter );
		syncKey.append( ",v:" + this.value );
		syncKey.append( ",i:" + this.index );
		syncKey.append( ",j:" + this.offset );
		syncKey.append( ",t:" + this.token );
		syncKey.append( "]" );
		
		return syncKey.toString();
	}

	public final int getClientCount() {
		return counter;
	}

	public final void setClientCount(int counter) {
		this.counter = counter;
	}

	public final int getPhase() {
		return index;
	}

	public final void setPhase(int index) {
		this.index = index;
	}

	public final int getLastId() {
		return offset;
	}

	public final void setLastId(int offset) {
		this.offset = offset;
	}

	public final String getDbKey() {
		return value;
	}

	public final void setDbKey(String value) {
		this.value = value;
	}
	
	public static void main(String args[]){
		
		byte[] base64 = "Yz0xLGo9MzEsdj0xMzk2NTA5NjgzMDE2".getBytes();
		
		String decodeBase64 = new String(Base64.decodeBase64(base64));
		System.err.println(decodeBase64);
		
		
	}
	
}
