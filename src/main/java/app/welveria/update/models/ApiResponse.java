/*
 * Gson target for the login reply; only expiry_date is read.
 */
package app.welveria.update.models;

public class ApiResponse {
    private String expiry_date;

    public String getExpiry_date() {
        return expiry_date;
    }
}
