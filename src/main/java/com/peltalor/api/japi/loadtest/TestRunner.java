/*
 * Drives a load test. It holds one credential per test user and the target server's host and port,
 * and it opens the dialog and table as soon as it is constructed. When the test starts, it creates
 * one session per credential, hands each session to the table row with the same index, and then
 * initialises that session against the socket server built from the current host and port.
 */
package com.peltalor.api.japi.loadtest;

import com.peltalor.api.Session;
import com.peltalor.api.StartupParams;
import com.peltalor.api.japi.JSession;

import java.util.ArrayList;
import java.util.List;

public class TestRunner {




  private List<JSession> sessions = new ArrayList<JSession>();
  private List<TestUserCredentials> credentials;
  private String ip;
  private int port;
  private TestGUI gui;
  private TestTableModel model;

  public TestRunner(List<TestUserCredentials> credentials, String ip, int port) {
    this.credentials = credentials;
    this.ip = ip;
    this.port = port;
    startGUI();

  }

  public List<TestUserCredentials> getCredentials(){
    return this.credentials;
  }

  /**
   * Gives null for an index outside the sessions list instead of throwing.
   */
  public Session getSession(int index){
    if(index >= 0 && index < sessions.size()){
      return sessions.get(index);
    }else {
      return null;
    }
  }

  private void startGUI() {
    model = new TestTableModel(this);
    gui = new TestGUI(this,model);

  }


  public static final void main(String[] args) {
    TestUserCredentials t1 = new TestUserCredentials();
    TestUserCredentials t2 = new TestUserCredentials();
    t1.setUserName("TESTUSER1");
    t1.setPassword("PASSWORD_1");
    t2.setUserName("TESTUSER2");
    t2.setPassword("PASSWORD_2");
    List<TestUserCredentials> cred = new ArrayList<TestUserCredentials>();
    cred.add(t1);
    cred.add(t2);
    // The STAS server is set by the loadtest.host and loadtest.port settings, by default the
    // session server on this machine.
    new TestRunner(cred, System.getProperty("loadtest.host", "localhost"), Integer.getInteger("loadtest.port", 4444));

  }

  private StartupParams createParams(TestUserCredentials crendentials) {
    StartupParams result = new StartupParams();

    result.userName = crendentials.getUserName();
    result.password = crendentials.getPassword();
    result.servers = new ArrayList<String>();
    result.servers.add("socket://" + ip + ":" + port);
    // Both values are in milliseconds: 15 000 between handshakes and a 30 000 timeout.
    result.handshakeInterval = 15*1000;
    result.handshakeTimeout = 30*1000;
    return result;
  }

  public void startTest() {
    int i = 0;
    for(TestUserCredentials cred: credentials){
      JSession session = new JSession(false);
      // Rows and credentials are walked in the same order, so i matches each credential's row. The
      // session is passed to the row before initialise, so the row's listener and start time are
      // set up before any state is reported.
      model.setSession(session,i++);
      session.initialise(createParams(cred),null);
    }


  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setPort(int port){
    this.port = port;
  }

  public String getIp() {
    return this.ip;
  }

  public int getPort() {
    return port;
  }
}
