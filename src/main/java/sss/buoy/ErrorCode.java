package sss.buoy;

/**
 * One error bit the kit can report, with its name as the definition gives it.
 */
class ErrorCode {
    private final byte code;
    private final String name;

    ErrorCode(byte code, String name) {
        this.code = code;
        this.name = name;
    }

    byte getCode() {
        return code;
    }

    String getName() {
        return name;
    }
}
