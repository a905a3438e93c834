/*
 * Builds and parses the fixed-width client sync message, 127 bytes in all. It holds the protocol
 * major and minor version, link id, environment, handshake frequency, four flags, a spare gap,
 * user, API version and a price token. Fields default from the class constants. The full
 * constructor overrides frequency, environment, user and version, and turns the token on when the
 * "PriceToken" JNLP property is present. readMessage and writeMessage walk the same sizes in the
 * same order with a running cursor, the writer starting after Message.HEADER_LENGTH and the reader
 * at 0, and init restores the defaults for reuse.
 */
package com.peltalor.msghandler.pricemsgs;

import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.util.EnvironmentType;
import com.peltalor.util.SystemPropertyReader;
import com.peltalor.util.dingo.DingoFilter;

public class ClientSyncMessage extends Message
{
	public static final String COPYRIGHT = "Copyright (c) Example Trading Software Corp 2000-2005";

	static final int MESSAGE_ID_SIZE=4;
	static final int MAJOR_VERSION_SIZE=4;
	static final int MINOR_VERSION_SIZE=4;
	static final int LINK_ID_SIZE=8;
	static final int ENVIRONMENT_ID_SIZE=6;
	
	static final int HANDSHAKE_FREQUENCY_SIZE=6;
	
	static final int ENABLE_DOM_SIZE=1;
	static final int ENABLE_API_DET_SIZE=1;
	static final int ENABLE_TOKEN_SIZE=1;	
	static final int ENABLE_PRICE_TYPES_SIZE=1;
	static final int SPARE=6;
	
	static final int API_USER_SIZE=10;
	static final int API_VERSION_SIZE=25;
	
	static final int TOKEN_SIZE=50;
	
	/**
	 * Sums to 4+4+4+8+6+6+1+1+1+1+6+10+25+50 = 127 bytes, the body length writeMessage reports;
	 * any new field must be added here and in both cursor walks.
	 */
	static final int MESSAGE_LENGTH=
		MESSAGE_ID_SIZE + MAJOR_VERSION_SIZE + MINOR_VERSION_SIZE
		+ LINK_ID_SIZE + ENVIRONMENT_ID_SIZE + HANDSHAKE_FREQUENCY_SIZE
		+ ENABLE_DOM_SIZE + ENABLE_API_DET_SIZE + ENABLE_TOKEN_SIZE
		+ ENABLE_PRICE_TYPES_SIZE + SPARE
		+ API_USER_SIZE
		+ API_VERSION_SIZE
		+ TOKEN_SIZE;
	
	/** 
	 * protocol major version
	 */
	static final int MAJOR_VERSION = 2;
	
	/**
	 *  protocol minor version
	 */
	static final int MINOR_VERSION = 10;
	
	/**
	 * link id of client API
	 */
	static final String LINK_ID = "PATSAPI"; //beware 8 char length
	
	/**
	 * prices test, load test, prod etc
	 */
	static final String ENV = "TEST";
	
	/**
	 * handshake frequency
	 */
	static final int HANDSHAKE_FREQ = 5000;
	
	/**
	 * whether to enable dom on this conn
	 */
	static final boolean ENABLE_DOM = true;
	
	/**
	 * whether a price token is sent
	 */	
	static final boolean USE_TOKEN=false;
	
	/**
	 * whether to enable price types on this conn
	 */
	static final int ENABLE_PRICE_TYPES = 2;
	
	
	static final String API_VERSION = "5.0";
	static final String TOKEN = "                                                  "; //beware 50 char length
	
	/**
	 * These initial values mirror init, and the two must be kept in step.
	 */
	private int majorVersion = MAJOR_VERSION;
	private int minorVersion = MINOR_VERSION;
	private String linkID = LINK_ID;
	private String env = ENV;
	private int handshakeFreq = HANDSHAKE_FREQ;
	private boolean enableDom = ENABLE_DOM;
	private boolean enableApiDet = false;
	private int enablePriceTypes = ENABLE_PRICE_TYPES;
	private boolean useToken=USE_TOKEN;
	private String apiVersion = API_VERSION;
	private String token = "";
	private String username;
		
	public ClientSyncMessage() {
		super( CLIENT_SYNCH_ID );
	}
	
	/**
	 * envOverride is dereferenced through toString, so it must not be null. A null version keeps
	 * API_VERSION and leaves API details off, while a non-null one turns them on.
	 */
	public ClientSyncMessage(int handshakeFreq,EnvironmentType envOverride, String version,String username) {
		super( CLIENT_SYNCH_ID );
		
		this.username=username;
		
		// Only a present property turns the token on; otherwise the token stays empty and useToken
		// stays false.
		String priceToken=SystemPropertyReader.getJNLPProperty("PriceToken");
		
		if(priceToken!=null){
			useToken=true;
			token = priceToken;
		}
		
		this.handshakeFreq = handshakeFreq;
		this.env= envOverride.toString();
		
		if(version!=null){
			apiVersion = version;
			enableApiDet=true;
		}		
	}
	
	
	public void readMessage(byte[] buf) throws MsgHandlerException{
		// The cursor gives id 0, major 4, minor 8, link id 12, environment 20, frequency 26, the
		// four flags 32 to 35, spare 36 to 41, user 42, API version 52 and token 77 to 126; buf
		// must start at the message id.
		int p=0;
		
		id=decodeInt(buf,p,MESSAGE_ID_SIZE);
		p+=MESSAGE_ID_SIZE;
		
		majorVersion=decodeInt(buf,p,MAJOR_VERSION_SIZE);
		p+=MAJOR_VERSION_SIZE;
		
		minorVersion=decodeInt(buf,p,MINOR_VERSION_SIZE);
		p+=MINOR_VERSION_SIZE;
		
		linkID=decodeString(buf,p,LINK_ID_SIZE);
		p+=LINK_ID_SIZE;
		
		env=decodeString(buf,p,ENVIRONMENT_ID_SIZE);
		p+=ENVIRONMENT_ID_SIZE;
		
		handshakeFreq=decodeInt(buf,p,HANDSHAKE_FREQUENCY_SIZE);
		p+=HANDSHAKE_FREQUENCY_SIZE;
		
		enableDom=decodeBoolean(buf,p,ENABLE_DOM_SIZE);
		p+=ENABLE_DOM_SIZE;
		
		enableApiDet=decodeBoolean(buf,p,ENABLE_API_DET_SIZE);
		p+=ENABLE_API_DET_SIZE;
		
		useToken=decodeBoolean(buf,p,ENABLE_TOKEN_SIZE);
		p+=ENABLE_TOKEN_SIZE;
		
		enablePriceTypes=decodeInt(buf,p,ENABLE_PRICE_TYPES_SIZE);
		p+=ENABLE_PRICE_TYPES_SIZE;
		
		//skip spare
		p+=SPARE;
		
		username=decodeString(buf,p,API_USER_SIZE);
		p+=API_USER_SIZE;
		
		apiVersion=decodeString(buf,p,API_VERSION_SIZE);
		p+=API_VERSION_SIZE;

		token=decodeString(buf,p,TOKEN_SIZE);
	}
	
	public int writeMessage(byte[] buf) throws MsgHandlerException{
		// Same cursor walk as readMessage, but starting after the header, so the token ends at
		// HEADER_LENGTH + 127.
		int p=HEADER_LENGTH;
		
		encodeInt(buf,p,MESSAGE_ID_SIZE,this.id);
		p+=MESSAGE_ID_SIZE;
		encodeInt(buf,p,MAJOR_VERSION_SIZE,majorVersion);
		p+=MAJOR_VERSION_SIZE;
		encodeInt(buf,p,MINOR_VERSION_SIZE,minorVersion);
		p+=MINOR_VERSION_SIZE;
		encodeString(buf,p,LINK_ID_SIZE,linkID);
		p+=LINK_ID_SIZE;
		encodeString(buf,p,ENVIRONMENT_ID_SIZE,env);
		p+=ENVIRONMENT_ID_SIZE;
		encodeInt(buf,p,HANDSHAKE_FREQUENCY_SIZE,handshakeFreq);
		p+=HANDSHAKE_FREQUENCY_SIZE;
		encodeBoolean(buf,p,ENABLE_DOM_SIZE,enableDom);
		p+=ENABLE_DOM_SIZE;
		encodeBoolean(buf,p,ENABLE_API_DET_SIZE,enableApiDet);
		p+=ENABLE_API_DET_SIZE;
		encodeBoolean(buf,p,ENABLE_TOKEN_SIZE,useToken);
		p+=ENABLE_TOKEN_SIZE;
		encodeInt(buf,p,ENABLE_PRICE_TYPES_SIZE,enablePriceTypes);
		p+=ENABLE_PRICE_TYPES_SIZE;
		// The six spare bytes are skipped, not written, so whatever buf already held there goes
		// out unchanged.
		p+=SPARE;
		encodeString(buf,p,API_USER_SIZE,username);
		p+=API_USER_SIZE;
		encodeString(buf,p,API_VERSION_SIZE,apiVersion);
		p+=API_VERSION_SIZE;
		encodeString(buf,p,TOKEN_SIZE,token);

		// Returns the fixed body length of 127 whatever HEADER_LENGTH is.
		return MESSAGE_LENGTH;
	}

	public boolean isFilteredOut(DingoFilter filter) {
		return false;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public String getLinkID() {
		return linkID;
	}
	
	public String getEnv(){
		return env;
	}

	public int getHandshakeFreq() {
		return handshakeFreq;
	}
	
	public boolean isEnableDom() {
		return this.enableDom;
	}
	
	public boolean isEnableApiDet(){
		return this.enableApiDet;
	}
	
	public int getEnablePriceTypes(){
		return this.enablePriceTypes;
	}
	
	public boolean isUseToken() {
		return useToken;
	}

	/**
	 * Restores each field to its constant default, dropping any constructor overrides and the
	 * user; id is left as it is.
	 */
	public void init() { // set defaults
		
		this.majorVersion = MAJOR_VERSION;
		this.minorVersion = MINOR_VERSION;
		this.linkID = LINK_ID;
		this.env = ENV;
		this.handshakeFreq = HANDSHAKE_FREQ;
		this.enableDom = ENABLE_DOM;
		this.enableApiDet = false;
		this.enablePriceTypes = ENABLE_PRICE_TYPES;
		this.useToken = USE_TOKEN;
		this.apiVersion = API_VERSION;
		this.token = "";
		this.username=null;
	}
	

	public String getApiVersion(){
		return this.apiVersion;
	}
	
	public String getToken() {
		return token;
	}

	public String getUsername()
	{
		return username;
	}	

	
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void setLinkID(String linkID) {
		this.linkID = linkID;
	}
	
	public void setEnv(String env){
		this.env=env;
	}

	public void setHandshakeFreq(int handshakeFreq) {
		this.handshakeFreq = handshakeFreq;
	}
	
	public void setEnableDom(boolean enableDom) {
		this.enableDom = enableDom;
	}
	
	public void setEnableApiDet(boolean enableApiDet){
		this.enableApiDet=enableApiDet;
	}
	
	public void setEnablePriceTypes(int enablePriceTypes){
		this.enablePriceTypes=enablePriceTypes;
	}

	public void setUseToken(boolean useToken) {
		this.useToken = useToken;
	}
	
	/**
	 * A null version clears the API-details flag but keeps the previous apiVersion, which is still
	 * encoded; for example, setting "6.1" and then null writes "6.1" with the flag off.
	 */
	public void setApiVersion( String version ){
		if(version!=null){
			this.apiVersion = version;
			this.enableApiDet =true;
		}else{
			this.enableApiDet=false;
		}
		
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}

}
