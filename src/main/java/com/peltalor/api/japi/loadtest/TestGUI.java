/*
 * Shows a load-test dialog with a table over the given model in the centre, host and port fields
 * above it, and Start and Cancel buttons below. Each field's action listener copies its text into
 * the ip and port fields. Start fires those listeners, passes both values to the runner and starts
 * the test. Cancel ends the program.
 */
package com.peltalor.api.japi.loadtest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class TestGUI extends JDialog {

    private TestRunner runner;
    private TableModel model;
    private String ip;
    private int port;
    private JTextField ipInput;
    private JTextField portInput;


    /**
     * Takes the starting host and port from the runner, so the fields open showing its current
     * values. The dialog is built and shown during construction.
     */
    TestGUI(TestRunner runner, TableModel model) {
        this.runner = runner;
        this.model = model;
        this.ip = runner.getIp();
        this.port = runner.getPort();
        buildGUI();
        setVisible(true);
        pack();
    }

    private void buildGUI() {
        JScrollPane scroll = new JScrollPane();
        JTable table = new JTable(model);
        scroll.setViewportView(table);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(createIPPanel(), BorderLayout.NORTH);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);


    }
    private Component createButtonPanel() {
        JPanel result = new JPanel();
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // This ends the whole JVM, not only the dialog, so any open sessions end with it.
                System.exit(0);
            }
        });
        JButton start = new JButton("Start Test");
        start.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The fields' own listeners take what was typed, whether Enter was pressed or not.
                ipInput.postActionEvent();
                portInput.postActionEvent();
                // postActionEvent calls the fields' listeners directly, so by this point ip and
                // port already hold the typed values.
                runner.setIp(ip);
                runner.setPort(port);
                runner.startTest();
            }
        });
        result.add(start);
        result.add(cancel);
        return result;
    }

    private Component createIPPanel() {
        final JTextField ipField = new JTextField(15);
        // Both fields are kept on the instance so Start, which is built in another method, can
        // post events to them.
        ipInput = ipField;
        final JTextField portField = new JTextField(6);
        portInput = portField;
        JPanel result = new JPanel();

        ipField.setText("" + ip);
        portField.setText("" + port);

        ipField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ip = ipField.getText();
            }
        });
        portField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    port = Integer.parseInt(portField.getText());
                } catch (NumberFormatException e1) {
                    // Text that is not a whole number leaves port at its last parsed value and
                    // only resets the field to 0. For example, typing abc after 4444 still sends
                    // 4444.
                    portField.setText("0");
                }
            }
        });
        result.add(ipField);
        result.add(portField);
        return result;
    }
}
