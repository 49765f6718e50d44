package com.wellatec.forms.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Clase usada per fer la validació sobre unes dades
 */
public class Validation {

	/**
	 * Validacio de les dades que envia un formulari concret.
	 * @param request
	 * @param sesion
	 * @return boolean
	 */
	public static boolean validData(HttpServletRequest request,
			HttpSession sesion) {
		// Collects all the error messages. If there are any, they are stored in the session under
		// "messages" and false is returned. Parameters that are absent are not checked.
		StringBuffer messages = new StringBuffer();

		if (request.getParameter("Email") != null) {
			if (!isEmail(request.getParameter("Email"))) // Email
				messages
						.append("<br />- L'adreça electrònica és incorrecta. Hauria de tenir el format: elteunom@elteudomini.com.");
		}
		if (request.getParameter("NIF") != null) {
			if (!isNIF(request.getParameter("NIF").toUpperCase().trim())) // NIF
				messages
						.append("<br />- Utilitza el format vàlid per a un CIF/NIF: només lletra majúscula i números.");
		}

		if (messages.toString().equals("")) {
			messages = null;
			return true;
		} else {
			sesion.setAttribute("messages", messages.toString());
			messages = null;
			return false;
		}
	}

	/**
	 * Metode per validar una adreça de correu electronica
	 * @param email
	 * @return boolean
	 */
	private static boolean isEmail(String email) {
		boolean bEmail = true;

		// An empty email is accepted as valid.
		if (!email.equals("")) {
			String emailPattern = "^[a-zA-Z0-9._]+([-+.][a-zA-Z0-9._]+)*@[a-zA-Z0-9._]+([-.][a-zA-Z0-9._]+)*\\.[a-zA-Z._]{2,4}$";
			bEmail = email.matches(emailPattern);
		}
		return bEmail;
	}

	/**
	 * Metode per comprovar si el NIF es correcte
	 * @param NIF
	 * @return boolean
	 */
	private static boolean isNIF(String NIF) {
		boolean bNIF = true;
		
		Logger logger = Logger.getLogger("Validation.java");

		try {
			// Primer mira que la variable no estigui buida
			if (!NIF.equals("")) {
				// Fem una còpia del NIF per tal de poder validar el
				// màxim possible.
				String temp = NIF;

				String cadenadni = "TRWAGMYFPDXBNJZSQVHLCKE";

				// Only three shapes get past this point: 8 digits plus a letter; T plus 8
				// alphanumerics; or a letter, 7 digits and one alphanumeric.
				if (temp.matches("^[0-9]{8}[A-Z]{1}$")
						|| temp.matches("^[T]{1}[A-Z0-9]{8}$")
						|| temp.matches("^[A-Z]{1}[0-9]{7}[A-Z0-9]{1}$")) {
					// Comprovem si el NIF coincideix amb algun dels paterns que
					// existeixen
					if (temp.matches("^[0-9]{8}[A-Z]{1}$")) {
						// Si compleix amb el patró que conté un DNI aleshores
						// fem les comprovacions
						Integer pos = Integer.parseInt(NIF.substring(0, 8)) % 23;
						char lletra = cadenadni.charAt(pos);
						char lletradni = temp.charAt(8);
						if (lletra == lletradni) {
							// El document es vàlid
						} else {
							bNIF = false;
						}
					} else {
						// Les sumes dels parells
						String suma = String.valueOf((NIF.charAt(2) - '0')
								+ (NIF.charAt(4) - '0') + (NIF.charAt(6) - '0'));
						String temp1 = "";
						String temp2 = "";

						for (int i = 1; i < 8; i += 2) {
							temp1 = String.valueOf(2 * (NIF.charAt(i) - '0'));
							temp1 = temp1.substring(0, 1);

							temp2 = String.valueOf(2 * (NIF.charAt(i) - '0'));
							temp2 = temp2.length() > 1 ? temp2.substring(1, 2) : "";
							if (temp2.equals("")) {
								temp2 = "0";
							}
							suma = String.valueOf(Integer.parseInt(suma)
									+ (Integer.parseInt(temp1) + Integer
											.parseInt(temp2)));
						}
						// Dígit de control a partir de l'última xifra de la suma
						Integer n = 10- Integer.parseInt(suma.substring(suma.length() - 1, suma.length()));

						// Segons els caràcters inicials
						if (temp.matches("^[KLM]{1}.*")) {
							// Només es pot donar la lletra
							if (!NIF.substring(8).equals(fromCharCode(64 + n.intValue())))
								bNIF = false;
						}

						// Només pot ser número o lletra
						if (temp.matches("^[ABCDEFGHJNPQRSUVW]{1}.*")) {
							temp = n.toString();

							if (NIF.substring(8).equals(fromCharCode(64 + n.intValue()))) {
								// Si tenim una lletra al final ja no cal fer
								// la comprovació amb un número
								bNIF = true;
							} else if (NIF.charAt(8) - '0' != Integer.parseInt(temp
									.substring(temp.length() - 1, temp.length())))
								bNIF = false;
							else
								bNIF = true;
						}

						if (temp.matches("^[T]{1}.*")) {
							if (NIF.matches("^[T]{1}[A-Z0-9]{8}$")) {
								// Es correcte als NIFs de extranjeria
							} else {
								bNIF = false;
							}
						}

						if (temp.matches("^[XYZ]{1}.*")) {
							// El cas de extranjers mitjançant un NIE
							String from[] = { "X", "Y", "Z" };
							String to[] = { "0", "1", "2" };
							// Agafem els 8 primers caràcters
							temp = strReplace(from,to,temp);
							temp = temp.substring(0,8);

							Integer pos = Integer.parseInt(temp)%23;
							// El 9a lletra ha de correspondre al resultat
							if (NIF.charAt(8) != cadenadni.charAt(pos)) {
								bNIF = false;
							}
							from=null; to=null;
						}
					}
				} else {
					bNIF = false;
				}
			}
			return bNIF;
		} catch (Exception e) {
			logger.error("Validation.isNIF - " + e.getMessage());
			return false;
		}
	}

	// Conversió de codis ASCII a Strings, com el fromCharCode de javascript
	private static String fromCharCode(int... codePoints) {
		return new String(codePoints, 0, codePoints.length);
	}

	/**
	 * Mètode per reemplaçar strings, similar al map de javascript
	 * @param from
	 * @param to
	 * @param s
	 * @return string
	 */
	private static String strReplace(String from[], String to[], String s)   {
		for(int i=0; i<from.length ; i++)
			s = s.replaceAll(from[i], to[i]);
		return s;
	}
}
