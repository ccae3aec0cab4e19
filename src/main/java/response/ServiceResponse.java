/*
 * Declares an empty interface: implementing it adds no members.
 */
package response;

public interface ServiceResponse {
}
