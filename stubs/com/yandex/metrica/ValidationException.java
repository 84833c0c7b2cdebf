// Stand-in for Yandex Metrica's ValidationException (an unchecked exception, as in the SDK).
package com.yandex.metrica;

public class ValidationException extends IllegalArgumentException {
    public ValidationException(String message) {
        super(message);
    }
}
