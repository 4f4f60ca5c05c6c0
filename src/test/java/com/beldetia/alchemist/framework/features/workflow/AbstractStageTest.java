package com.beldetia.alchemist.framework.features.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beldetia.alchemist.framework.notifications.Notifiable;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.framework.notifications.NotificationsPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Rules of the workflow stages: notifications sent to the notifiables, and
 * stage changes through the flow control.
 */
public class AbstractStageTest {

    /** A stage whose validity and veto are set by the test. */
    private static class TestStage extends AbstractStage<List<String>> {
        /**
         * Flipped by the test to drive isValid and leaveStage.
         */
        boolean valid = true;
        boolean vetoLeave = false;
        private final String name;

        TestStage(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public JComponent getComponent() {
            return new JPanel();
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void enterStage(List<String> state) {
            state.add("enter " + name);
        }

        @Override
        public void leaveStage(List<String> state) throws TransitionVetoException {
            if (vetoLeave) {
                // Throwing before the "leave" entry is added means a veto leaves the state
                // untouched.
                throw new TransitionVetoException("busy");
            }
            state.add("leave " + name);
        }

        void send(String... messages) {
            Notification[] notifications = new Notification[messages.length];
            for (int i = 0; i < messages.length; i++) {
                notifications[i] = new Notification(messages[i]);
            }
            updateNotifications(notifications);
        }
    }

    /** Records what it is sent. */
    private static class Recorder implements Notifiable {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void addNotification(Notification notification) {
            calls.add(notification.getMessage());
        }

        @Override
        public void clearNotifications() {
            // Clears are recorded as "clear", so their order among the messages can be checked.
            calls.add("clear");
        }
    }

    /**
     * An empty task run through invokeAndWait returns only after every event queued before it.
     * Notifications posted to the event thread have then been delivered.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Test
    public void notificationsAreReplacedAndEqualOnesAreNotSentAgain() throws Exception {
        TestStage stage = new TestStage("input");
        Recorder recorder = new Recorder();
        NotificationsPanel panel = new NotificationsPanel();
        stage.addNotifiable(recorder);
        stage.addNotifiable(panel);

        // The first send gives the recorder a clear followed by the two messages: 3 calls.
        stage.send("No input file.", "Can not read input file 2.");
        flush();
        assertEquals(2, panel.getNotificationCount());
        // An equal set is not sent again, so the recorder stays at 3 calls.
        stage.send("No input file.", "Can not read input file 2.");
        flush();
        assertEquals(3, recorder.calls.size());

        // a reset of the last sent notifications forces them out again
        stage.lastSentNotifications = null;
        // After the reset, the same set goes out again: a clear plus 2 messages.
        stage.send("No input file.", "Can not read input file 2.");
        // An empty send only clears.
        stage.send();
        flush();
        // 7 entries = 3 from the first send + 3 after the reset + 1 clear.
        assertEquals("[clear, No input file., Can not read input file 2., clear, No input file., Can not read input file 2., clear]",
                recorder.calls.toString());
        assertEquals(0, panel.getNotificationCount());
        // The panel hides its area once it holds no notifications.
        assertFalse(panel.getNotificationArea("South").isVisible());
    }

    @Test
    public void flowControlMovesForwardOnlyOverValidStagesAndHonoursVetoes() {
        List<String> state = new ArrayList<String>();
        // The state list is handed to each stage's enterStage and leaveStage, so it records every
        // transition.
        SimpleFlowControl<List<String>> flow = new SimpleFlowControl<List<String>>(state);
        TestStage input = new TestStage("input");
        TestStage output = new TestStage("output");
        flow.addStage(input);
        flow.addStage(output);

        // Setting the first stage only enters it; there is nothing to leave.
        assertTrue(flow.setCurrentStage(input));
        input.valid = false;
        // An invalid current stage forbids moving forward.
        assertFalse(flow.isLegalTransition(input, output));
        input.valid = true;
        input.vetoLeave = true;
        // The veto keeps the current stage and adds no "leave" entry.
        assertFalse(flow.setCurrentStage(output));
        assertSame(input, flow.getCurrentStage());
        input.vetoLeave = false;
        assertTrue(flow.setCurrentStage(output));
        // The vetoed attempt left no trace in the state.
        assertEquals("[enter input, leave input, enter output]", state.toString());
    }
}
