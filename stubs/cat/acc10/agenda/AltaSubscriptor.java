// Stand-in for the agenda system's subscriber registration (outside code, served by no registry):
// it keeps each registration in memory, where a test or a page of this application can read it back.
package cat.acc10.agenda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AltaSubscriptor {

	/** Each registration received, its values in the order of registra's arguments */
	public static final List<List<Object>> registres = Collections.synchronizedList(new ArrayList<List<Object>>());

	public static void registra(String nif, String nom, String cognoms, String email, String empresa, String activitat, Integer sector, String telefon, String codiPostal, String web) {
		registres.add(Arrays.<Object>asList(nif, nom, cognoms, email, empresa, activitat, sector, telefon, codiPostal, web));
	}
}
