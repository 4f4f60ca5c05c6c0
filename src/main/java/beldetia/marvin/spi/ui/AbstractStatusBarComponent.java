package beldetia.marvin.spi.ui;

/** Base of the status bar components found as services. */
public abstract class AbstractStatusBarComponent implements StatusBarComponent {
}
