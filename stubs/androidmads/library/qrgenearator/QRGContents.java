// Stand-in for the QRGenerator library (androidmads.library.qrgenearator), which no registry here
// serves: only the members that MainActivity uses.
package androidmads.library.qrgenearator;

public final class QRGContents {
    private QRGContents() {}

    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";

        private Type() {}
    }
}
