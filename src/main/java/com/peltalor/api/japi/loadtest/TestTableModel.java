/*
 * Backs the load-test table with one row per credential, in credential order. Each row listens to
 * its session, keeps the last message and the connect times, and computes its four columns when a
 * cell is read. State changes do not redraw the table directly. Instead, a row adds itself to a
 * shared set under that set's lock, and a Swing timer drains the set every 100 ms and fires one
 * row-updated event for each flagged row.
 */
package com.peltalor.api.japi.loadtest;

import com.peltalor.api.Session;
import com.peltalor.api.SessionEvent;
import com.peltalor.api.SessionListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

public class TestTableModel extends AbstractTableModel{

  private TestRunner runner;
  private List<Row> rows = new ArrayList<Row>();
  
  /**
   * Acts as the lock and the handoff between session callbacks and the timer. Because it is a set,
   * several changes to one row between ticks cause only one repaint.
   */
  private final Set<Row> rowsToUpdate = new HashSet<Row>();
  //refresh GUI every 100ms
  private Timer swingTimer = new Timer(100, new ActionListener() {
      // Copies the set and clears it while holding the lock, then fires events outside the lock,
      // so rows flagged during the firing wait for the next tick.
      public void actionPerformed(ActionEvent e) {
          Set<Row> tmp;

          synchronized (rowsToUpdate) {
              tmp = new HashSet<Row>(rowsToUpdate);
              rowsToUpdate.clear();
          }
          for (Row r : tmp) {
              fireTableRowsUpdated(r.getRowNumber(), r.getRowNumber());
          }
      }
  });

  public TestTableModel(TestRunner runner) {
    this.runner = runner;
    swingTimer.start();
    int i = 0;
    for(TestUserCredentials cred: runner.getCredentials()){
      rows.add(new Row(i++,cred));
    }
  }

  public int getRowCount() {
    // Equals the number of rows, because the constructor adds one row for each credential.
    return runner.getCredentials().size();
  }

  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    Row row = rows.get(rowIndex);
    if(row != null){
      return row.getValueForRow(columnIndex);
    } else {
      return "?";
    }

  }

  public void setSession(Session session, int index) {
    rows.get(index).setSession(session);

  }

  private class Row implements SessionListener{

    private int rowNumber;
    private String lastMessage;
    private Session session;
    private TestUserCredentials userCredentials;
    private long startTimeStamp;
    private long endTimeStamp;
    private int charNumb;


    public Row(int rowNumber, TestUserCredentials userCredentials) {
      super();
      this.rowNumber = rowNumber;
      this.userCredentials = userCredentials;

    }

    public void stateChanged(SessionEvent evt) {
      if(evt.getMessage() != null){
        lastMessage = evt.getMessage();
      }
      // state 3 is CONNECTED
      if(evt.getSessionState() == 3 && endTimeStamp == 0){
        endTimeStamp = System.currentTimeMillis();
      }
      updateRow();
    }

    private void updateRow(){
        synchronized (rowsToUpdate) {
            rowsToUpdate.add(this);
        }
    }
    public void forcedLogout(String reason) {
      lastMessage = "Forced Logout " + reason;
    }

    public Object getValueForRow(int column) {
      switch (column) {
      case USER_COLUMN: {
        return userCredentials.getUserName();
      }
      case STATE_COLUMN: {
        if(session == null){
          return "Not Started";
        } else {
          switch(session.getSessionState()){
          case 4:{
            return "CLOSED";
          }
          case 3:{
            return "CONNECTED";
          }
          case 2:{
            return "CONNECTING";
          }
          case 1: {
            return "OPENED";
          }
          default:{
            return "" + session.getSessionState();
          }
          }
        }
      }
      case LAST_UPDATE: {
        return lastMessage;
      }
      case TIME:{
        if(session == null){
          return "";
        }
        // Once connected, this shows elapsed time. A start of 1000 and an end of 1350 give tm
        // 350ms.
        if(session.getSessionState() == 3){
          return "tm " + (endTimeStamp - startTimeStamp) + "ms";
        }
        // Until then, each read of this cell moves charNumb forward one step, so successive
        // repaints cycle through five wait frames.
        return getWaitChar(charNumb++);
      }
      default: {
        return "?";
      }
      }
    }

    private String getWaitChar(int numb) {
      // A negative count, reached after charNumb wraps past the int maximum, gives a negative
      // remainder and falls through to the default.
      switch (numb%5) {
      case 0:{
        return "_";
      } case 1:{
        return   "  \\  ";
      } case 2:{
        return "   |";
      } case 3:{
        return "      /";
      } case 4:{
        return "        _";
      }
      default:
        return ".";
    }
    }

    public void setSession(Session session) {
      this.session = session;
      session.addSessionListener(this);
      // The start time is taken when the row gets its session, and the update is queued so the
      // state column stops showing Not Started.
      startTimeStamp = System.currentTimeMillis();
      updateRow();
    }

    public int getRowNumber() {
      return rowNumber;
    }

  }

  /**
   * These indexes set the column order that getValueForRow and getColumnName both follow.
   */
  public static final int USER_COLUMN = 0;
  public static final int STATE_COLUMN = 1;
  public static final int LAST_UPDATE = 2;
  public static final int TIME = 3;
  private static final int COLUMN_COUNT = 4;

  @Override
  public String getColumnName(int column) {
    switch (column) {
    case USER_COLUMN:{
      return "User";
    }
    case STATE_COLUMN:{
      return "State";
    }
    case LAST_UPDATE:{
      return "msg";
    }
    case TIME:{
      return "Time";
    }
    default:
      return "--";
    }
  }
}
