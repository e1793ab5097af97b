import org.junit.Test;

/** startTask runs handleCommand step by step; a task started inside handleCommand survives its return 0. */
public class TaskTest {

	@Test
	public void tasksRunStepByStepAndATaskStartedInsideHandleCommandRuns() {
		Host.start();
		// task 1 (start), the splash, then task 0 in two steps: the language menu 19
		Host.waitFor(() -> Host.menu() == 19);
		// OK: task 2 saves the language and shows the sound prompt
		Host.tap(-6);
		Host.waitFor(() -> Host.menu() == 6);
		// task 0 now finds "swlang", starts task 2 inside handleCommand and returns 0: task 2 still runs
		Host.restart();
		Host.waitFor(() -> Host.menu() == 6);
	}
}
