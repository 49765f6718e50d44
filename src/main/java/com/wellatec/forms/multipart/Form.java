package com.wellatec.forms.multipart;

import com.wellatec.forms.utils.CodiFormulari;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.utils.Utils;
import com.oreilly.servlet.MultipartRequest;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.log4j.Logger;

/**
 * Servlet que gestiona l'enviament de formularis a la base de dades i genera l'email de resposta
 */
public class Form extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("Form.java");
	private static final String SUCCESS = "success";
	private static final String FAILURE = "fail";
    /**
     * This is static, so every multipart request overwrites the same value.
     */
    public static String strTextConfirmacio = "";
	// URL del TPV de la petició en curs, per fil: multipart.Save la llegeix
	public static final ThreadLocal<String> multipartTPV = ThreadLocal.withInitial(() -> "");
	/**
	 * These are read once when the class loads. A missing or non-numeric property makes parseInt
	 * fail during class initialisation.
	 */
	public static final Integer idEntrevista = Integer.parseInt(Utils.getValue("acc10.idformulari.Entrevistes"));
	public static final Integer idConsulta = Integer.parseInt(Utils.getValue("acc10.idformulari.Consulta"));
	public static final Integer idDiagnosi = Integer.parseInt(Utils.getValue("acc10.idformulari.Diagnosi"));
	public static final Integer idSAD = Integer.parseInt(Utils.getValue("acc10.idformulari.SAD"));
	public static final String ConnectEU = Utils.getValue("acc10.formulari.ConnectEU");
	
    /**
     * Only multipart posts are handled. Any other post gets an empty response, and its session is
     * left in place.
     */
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {

	    // Recollim l'objecte sessió. Entrem dintre del servlet i tindrem una sessio de l'usuari
		final HttpSession sesion = request.getSession(true);
		String strUrl;		// url a on tornem
		String strUrlParam;	// paràmetres per afegir a l'url
		String strError;	// text error
		String codiSIOE;	// codi defintiu pel submit del formulari SIOE

        // Tractament camps utf8
        request.setCharacterEncoding("UTF-8");

		// Obtenim el context del servlet
        final ServletContext application = getServletContext();
        String strFormName = "";
        strUrl = "";
        strUrlParam = "";
        codiSIOE = "";
        strError = "";
        
        // Obtenim el context de la petició per al ServletFileUpload
        ServletRequestContext src = new ServletRequestContext(request);

        // Detectem si el formulari es un multipart
        if (ServletFileUpload.isMultipartContent(src)) {
        	try {
        		// 14680064 = 14 × 1024 × 1024 bytes is the upload limit. A larger request throws
        		// here, and the redirect in the catch then uses the still-empty strUrl.
        		final MultipartRequest multiRequest = new MultipartRequest(request, Utils.getValue("PathDocuments"), 14680064);
                // Recollim l'identificador del formulari (strFormName)
        		strFormName = multiRequest.getParameter("strFormName")==null ? "" : Utils.getStringAsUTF8(multiRequest.getParameter("strFormName").trim());
    			logger.info("Processant formulari multipart: "+strFormName);
                // Obtenim la url per redireccionar l'usari
                strUrl = multiRequest.getParameter("Url")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("Url"));
                // Obtenim paràmetres per l'URL (opcional)
                strUrlParam = multiRequest.getParameter("UrlParam")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("UrlParam"));
                // Si és diferent de buit, afegim el símbol &
                if (!strUrlParam.equals("")) {
                	// The prefix is needed because the parameters follow "?result=…". For example,
                	// "a=1" gives "?result=success&a=1".
                	strUrlParam = "&" + strUrlParam;
                }
                // Obtenim l'URL del TPV si cal
                multipartTPV.set(multiRequest.getParameter("tpv")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("tpv")));
                // Obtenim el text de confirmació
                strTextConfirmacio = multiRequest.getParameter("TextConfirmacio")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("TextConfirmacio"));
                // Obtenim el codi identificatiu del formulari
				Integer idFormulari = FormData.getIdFormulari(strFormName);
                // Si no existeix el formulari, el creem i obtenim l'id de la taula      
				if (idFormulari == 0) {
					// Recollim el tipus del formulari (strFormType)
					String strFormType = multiRequest.getParameter("Type")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("Type"));
					// Recollim la data de l'acte (dataActe)
					String dataActe = multiRequest.getParameter("dataActe")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("dataActe"));
					// Recollim l'àmbit del formulari (strAmbit)
					String strAmbit = multiRequest.getParameter("Ambit")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("Ambit"));
	                // Recollim el codi Producte (codiProducte)
					String codiProducte = multiRequest.getParameter("CodiProducte")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("CodiProducte"));
	                // Recollim l'agenda (agenda)
					String agenda = multiRequest.getParameter("Agenda")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("Agenda"));
					// Obtenim l'id del nou formulari creat
					idFormulari = FormData.saveName(strFormType, strFormName, dataActe, strAmbit, codiProducte, multipartTPV.get(), agenda);
				}
				// Recollim les dades del formulari
	        	strError = FormData.saveUserMultipart(sesion, multiRequest, idFormulari);
	        	// Si el formulari es Entrevista, Consulta, SAD o Diagnosi, obtenim el codi de l'usuari per a la base de dades SIOE
	            if (idFormulari.equals(idEntrevista) || idFormulari.equals(idConsulta) || idFormulari.equals(idDiagnosi) || idFormulari.equals(idSAD)) {
	            	// The code is kept under codiFormulari, but the session is invalidated at the
	            	// end of the multipart path.
	            	codiSIOE = CodiFormulari.SIOE(idFormulari);
	            	// Assignem el codi a una variable de la sessió de l'usuari (codiFormulari)
	            	sesion.setAttribute("codiFormulari", codiSIOE);
	            }
				// Si no hi ha errors, desem o enviem les dades segons el formulari
	            if (strError.equals("")) {
					// Recollim si cal desar el formulari a la base de dades (bSaveBD)
	            	String bSaveBD = multiRequest.getParameter("Save")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("Save"));
					// "Si" stores the data and "No" sends it by email. Any other value skips both
					// and still leads to a success redirect when no earlier error occurred.
					if (bSaveBD.equals("Si")) {
						// Si es permeten dades duplicades, actualitzem les dades
		            	String bDuplicateData = multiRequest.getParameter("DuplicateData")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("DuplicateData"));
		            	if (bDuplicateData.equals("Si")) {
		            		strError = Save.updateData(multiRequest, sesion, application, idFormulari);
		            	}
		            	else {
		            		strError = Save.data(multiRequest, sesion, application, idFormulari);
		            	}
		             }
					// Enviar email
					else if (bSaveBD.equals("No")) {
					    // Enviem formulari
						strError = Send.getData(multiRequest, idFormulari);
						// Enviem email de confirmació
						String bSendEmailConfirmation = multiRequest.getParameter("SendEmail")==null ? "" : StringCrypto.decrypt(multiRequest.getParameter("SendEmail"));
						// The confirmation email is sent only if sending the form itself produced
						// no error.
						if (bSendEmailConfirmation.equals("Si") && strError.equals("")) {
							strError = Send.getTextConfirmation(multiRequest, application, idFormulari);
						}
					}
	            }
				if (strError.equals("")) {
					// A TPV URL takes priority over Url. The client email is encrypted into the
					// codi parameter of that redirect.
					if (!multipartTPV.get().equals("")) {
						// Recollim l'e-mail del client
						final String strEmail = multiRequest.getParameter("Email")==null ? "" : multiRequest.getParameter("Email");
						final String codiInscripcio = StringCrypto.encrypt(strEmail);
						response.sendRedirect(multipartTPV.get() + "?codi=" + codiInscripcio + "&id=" + Save.idRegistre.get());
					}
					else {
						// Modifiquem el text per afegir les dades d'usuari
					    strTextConfirmacio = Config.getConfirmationData(multiRequest, strTextConfirmacio, idFormulari);
						response.sendRedirect(strUrl + "?result=" + SUCCESS + strUrlParam);
					}
	            	logger.info("Formulari processat correctament: " + strFormName);
				}
				else {
					logger.error("Error processant formulari multipart "+strFormName+": " + strError);
					response.sendRedirect(strUrl + "?result=" + FAILURE + strUrlParam +
                        "&MessageError=" + Utils.getError(strError, strUrl));
				}
      		}
        	catch (Exception e) {
        		logger.error("Error processant formulari multipart "+strFormName+": " + e.getMessage());
                // strError may still be "" here when the exception came before validation.
                response.sendRedirect(strUrl + "?result=" + FAILURE + strUrlParam +
                    "&MessageError=" + Utils.getError(strError, strUrl));
        	}
        	finally {
        		// Esborrem el src quan ja no el necessitem
        		src = null;
        		// Servlet threads are reused, so clearing the value stops a later request on the
        		// same thread from being sent to this request's TPV URL.
        		multipartTPV.remove();
        	}
        	// Invalidem la sessió quan ja no la necessitem
        	sesion.invalidate();
        }
    }
}
