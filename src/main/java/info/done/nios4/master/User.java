/*
 * Holds a logged-in user's id, token and email; equals and hashCode use only token and email, so
 * two users differing only in id compare equal and hash alike.
 */
package info.done.nios4.master;

import java.io.Serializable;

public class User implements Serializable {
	
	public int id = 0;
	public String token;
	public String email;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		User user = (User) o;
		
		if (token != null ? !token.equals(user.token) : user.token != null)
			return false;
		return email != null ? email.equals(user.email) : user.email == null;
		
	}
	
	@Override
	public int hashCode() {
		int result = token != null ? token.hashCode() : 0;
		result = 31 * result + (email != null ? email.hashCode() : 0);
		return result;
	}
}
