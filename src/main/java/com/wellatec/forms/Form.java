/*
 * Servlet that handles form POSTs. It first decides whether the submission may be stored, then
 * decrypts hidden control parameters with StringCrypto and resolves the form id, registering the
 * form when it is unknown. Next it records the user and either stores the data through Save or
 * sends it through Send. Finally it redirects to the caller's URL with a result, or to a payment
 * URL. The thread-local urltpv and the static strTextConfirmacio carry per-request values to other
 * classes. The session code codiFormulari is set before Config fills the confirmation text. Every
 * request that reaches the end clears urltpv and invalidates the session.
 */
package com.wellatec.forms;

import com.wellatec.forms.MN360.UtilsMN360;
import com.wellatec.forms.utils.CodiFormulari;
import com.wellatec.forms.utils.FormData;
import com.wellatec.forms.utils.INEX;
import com.wellatec.forms.utils.MN360;
import com.wellatec.forms.INEX.StringCrypto;
import com.wellatec.forms.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Form extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("Form.java");
   
	private static final String SUCCESS = "success";
	private static final String FAILURE = "fail";
	
	/**
	 * Static, so a single value is held for every request the servlet handles. Each request on the
	 * save path overwrites it with its own decrypted text.
	 */
	public static String strTextConfirmacio = "";
	// URL del TPV de la petició en curs, per fil: Save i SaveMYSQL la llegeixen
	public static final ThreadLocal<String> urltpv = ThreadLocal.withInitial(() -> "");
	/**
	 * All form ids and names are read from configuration when the class loads. A non-numeric id
	 * prevents the servlet class from initialising.
	 */
	public static final Integer idEntrevista = Integer.parseInt(Utils.getValue("acc10.idformulari.Entrevistes"));
	public static final Integer idConsulta = Integer.parseInt(Utils.getValue("acc10.idformulari.Consulta"));
	public static final Integer idDiagnosi = Integer.parseInt(Utils.getValue("acc10.idformulari.Diagnosi"));
	public static final Integer idSAD = Integer.parseInt(Utils.getValue("acc10.idformulari.SAD"));
	public static final String JornadesINEX = Utils.getValue("acc10.formulari.JornadesINEX");
	public static final String Sessio360MN = Utils.getValue("acc10.formulari.Sessio360MN");
	public static final String QuestionariSessio360MN = Utils.getValue("acc10.formulari.QuestionariSessio360MN");
	public static final Integer idSubtipusSessio360MN = Integer.parseInt(Utils.getValue("acc10.formulari.Sessio360MN.idSubtipus"));
	public static final Integer idSubtipusEnquesta360MN = Integer.parseInt(Utils.getValue("acc10.formulari.Enquesta360MN.idSubtipus"));
	public static final Integer idConnecteuProjectes = Integer.parseInt(Utils.getValue("actes.idformulari.Projectes"));
	public static final String idMercatsCPN = Utils.getValue("acc10.formulari.TrobadaCPN");
	
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
 
    	HttpSession sesion = request.getSession();
		// The character encoding only affects parameters decoded after it is set, so it comes
		// before the first getParameter call.
		request.setCharacterEncoding("UTF-8");
		ServletContext application = this.getServletContext();
		
    	String strFormName = (request.getParameter("strFormName") == null)?"":request.getParameter("strFormName").trim();
    	String strUrl = "";
	    String strUrlParam = "";
	    String codiSIOE = "";
	    String strError = "";
	    boolean SaveRecord = true;
	    
	    // Any non-empty email2 value turns saving off. The request still ends in the generic
	    // failure redirect.
	    SaveRecord = (request.getParameter("email2") != null && !request.getParameter("email2").equals(""))?false:true;
	    try{
	    	String strmail = (request.getParameter("Email") == null)?"":request.getParameter("Email").trim();
		    // An email containing "email.tst" in any letter case also turns saving off.
		    if (strmail != "" && strmail.toLowerCase().indexOf("email.tst") != -1){
			   	SaveRecord = false;
		    }
		    
		    if(Utils.cleanFormName(strFormName)){
		    	SaveRecord = false;
		    }
		    
	    	logger.info("Processant formulari: " + strFormName); 
	    	
		   	// Url and UrlParam arrive encrypted. UrlParam gets a leading "&" so that it can follow
		   	// result=. For example, "a=1" yields "?result=success&a=1".
		   	strUrl = (request.getParameter("Url") == null)?"":StringCrypto.decrypt(request.getParameter("Url"));
		   	strUrlParam = (request.getParameter("UrlParam") == null)?"":StringCrypto.decrypt(request.getParameter("UrlParam"));
		   	strUrlParam = (strUrlParam.equals("")) ? "":"&" + strUrlParam;
			
		   	if (SaveRecord == true) {
		   		
		   		// Saving also requires a non-empty Email. Without one, the request takes the same
		   		// failure redirect as the checks above.
		   		if (!strmail.equals("")){
		   			
			   		// An empty tpv leaves urltpv empty, which later selects the normal success
			   		// redirect instead of the payment redirect.
			   		urltpv.set((request.getParameter("tpv") == null) ?"":StringCrypto.decrypt(request.getParameter("tpv")));
			   		strTextConfirmacio = (request.getParameter("TextConfirmacio") == null)?"":StringCrypto.decrypt(request.getParameter("TextConfirmacio"));
			   		
			   		String strErrorJornades = "";
			   		// For the INEX jornades form, the entity is appended to the form name, giving
			   		// "<name> - <entity>". An unknown jornada sets a configured message, which
			   		// later becomes the result value.
			   		if (strFormName.equals(JornadesINEX)){
			   			String idJornada = (request.getParameter("Jornada") == null)?"":request.getParameter("Jornada");
			   			if (INEX.isJornada(idJornada)){
			   				try{
			   					strFormName += " - " + Utils.getEntitat(idJornada);
				   			}catch(Exception e) {
				    			logger.error("Error processant formulari [0]" + strFormName + ": " + e.getMessage());
				    			strErrorJornades = FAILURE + strUrlParam;
			    			}
			   			}else{
			   				strErrorJornades = Utils.getValueErrors("Missatge.ErrorJornades");
			   			}
				   	}
			   		
			   		// MN360 forms are handled the same way, and the confirmation text is also
			   		// rewritten from the session id. If Utils.getEntitat fails, the text is still
			   		// rewritten, but the error value blocks the save.
			   		if (strFormName.equals(Sessio360MN)||strFormName.equals(QuestionariSessio360MN)){
			   			String idSessio = (request.getParameter("Sessio") == null)?"":request.getParameter("Sessio");
			   			if (MN360.isSessio(idSessio)){
			   				try{
			   					strFormName += " - " + Utils.getEntitat(idSessio);
			   				}catch(Exception e) {
				    			logger.error("Error processant formulari [1]" + strFormName + ": " + e.getMessage());
				    			strErrorJornades = FAILURE + strUrlParam;
			    			}
			   				strTextConfirmacio = UtilsMN360.getTxtConfirmation(idSessio,strTextConfirmacio);
			   			}else{
			   				strErrorJornades = Utils.getValueErrors("Missatge.ErrorJornades");
			   			}
			   		}
			   		
					if(strErrorJornades.equals("")){
						Integer idFormulari = FormData.getIdFormulari(strFormName);
						
						// An id of 0 is treated as an unregistered form. saveName stores the
						// decrypted metadata and the TPV URL and returns the id that is then used.
						if(idFormulari == 0){
							String strFormType = (request.getParameter("Type") == null)?"":StringCrypto.decrypt(request.getParameter("Type"));
				   			String dataActe = (request.getParameter("dataActe") == null)?"":StringCrypto.decrypt(request.getParameter("dataActe"));
				   			String strAmbit = (request.getParameter("Ambit") == null)?"":StringCrypto.decrypt(request.getParameter("Ambit"));
				   			String codiProducte = (request.getParameter("CodiProducte") == null)?"":StringCrypto.decrypt(request.getParameter("CodiProducte"));
				   			String agenda = (request.getParameter("Agenda") == null)?"":StringCrypto.decrypt(request.getParameter("Agenda"));
				   			idFormulari = FormData.saveName(strFormType, strFormName, dataActe, strAmbit, codiProducte, urltpv.get(), agenda);
						}
			   			
			   			// A non-empty return value is an error message. It skips both the store
			   			// and send steps and leads to the errorCode=1 redirect.
			   			strError = FormData.saveUser(sesion, request, idFormulari);
			   			
			   			// Only these four form ids get a generated code. Storing it in the session
			   			// lets Config substitute it into the confirmation text.
			   			if (idFormulari.equals(idEntrevista) || idFormulari.equals(idConsulta) || idFormulari.equals(idDiagnosi) || idFormulari.equals(idSAD)){
			   				codiSIOE = CodiFormulari.SIOE(idFormulari);
			   				sesion.setAttribute("codiFormulari", codiSIOE);
			   			}
			   			
			   			if (strError.equals("")){
			   				String bSaveBD = (request.getParameter("Save") == null)?"":StringCrypto.decrypt(request.getParameter("Save"));
			   				// "Si" stores the data and "No" sends it. Any other value does
			   				// neither, yet the request still counts as successful when saveUser
			   				// succeeded.
			   				if (bSaveBD.equals("Si")) {
			   					String bDuplicateData = (request.getParameter("DuplicateData") == null)?"":StringCrypto.decrypt(request.getParameter("DuplicateData"));
			   					if (bDuplicateData.equals("")){
			   						// Falls back to an application attribute named "<form
			   						// name>-DuplicateData". If that attribute is also absent, the
			   						// value is null and equals throws into the outer catch.
			   						bDuplicateData = (String)application.getAttribute(strFormName + "-DuplicateData");
			   					}
			   					strError = (bDuplicateData.equals("Si")) ? Save.updateData(request, sesion, application, idFormulari) : Save.data(request, sesion, application, idFormulari);		   					
			   				} else if (bSaveBD.equals("No")) {
			   					strError = Send.getData(request, sesion, idFormulari);		   					
			   					//Send Email confirmation
			   					String bSendEmailConfirmation = (request.getParameter("SendEmail") == null)?"":StringCrypto.decrypt(request.getParameter("SendEmail"));
			   					// The confirmation email is sent only when the data was sent
			   					// without error.
			   					if (bSendEmailConfirmation.equals("Si") && strError.equals("")){
			   						strError = Send.getTextConfirmation(request, sesion, application, idFormulari);
			   					}
			   				}
			   			}
			   			
			   			
			   			if (strError.equals("")){
			   				// With a TPV URL, the redirect carries the encrypted email and
			   				// Save.idRegistre, and the confirmation text is not filled in.
			   				if (!urltpv.get().equals("")){
				    			String strEmail = (request.getParameter("Email") == null)?"":request.getParameter("Email");
				    			String codiInscripcio = StringCrypto.encrypt(strEmail);
				    			response.sendRedirect(urltpv.get() + "?codi=" + codiInscripcio + "&id=" + Save.idRegistre.get());
			   				}else{
			   					strTextConfirmacio = Config.getConfirmationData(request, strTextConfirmacio, sesion, idFormulari);
			   					response.sendRedirect(strUrl + "?result=" + SUCCESS + strUrlParam);
			   				}
			   				logger.info("Formulari processat correctament: " + strFormName);
			   			}
			   			else{
			   				logger.error("Error processant formulari [2]" + strFormName + ": " + strError);
			    			// errorCode=1 marks errors returned as strings; errorCode=2 below
			    			// marks exceptions.
			    			response.sendRedirect(strUrl + "?result=" + FAILURE + strUrlParam + "&Type=Form&errorCode=1&MessageError=" + Utils.getError(strError,strUrl));
			   			 } 
			   		 }else{
			   			 // The result value is strErrorJornades itself: either the failure marker
			   			 // with the URL parameters, or the configured message.
			   			 response.sendRedirect(strUrl + "?result=" + strErrorJornades);
			   		 }
		   	 	}else{
		   			logger.error("Error processant formulari. S\'ha omplert un formulari mitjançant un bot o email invalid detectat [" + strmail + "] o nom de formulari no vàlid [" + strFormName + "]");
		   			response.sendRedirect(strUrl + "?result=" + FAILURE + strUrlParam + "&MessageError=No s\'han guardat les dades. Dades incorrectes.");
		   		}
		   	}else{
		   			logger.error("Error processant formulari. S\'ha omplert un formulari mitjançant un bot o email invalid detectat [" + strmail + "] o nom de formulari no vàlid [" + strFormName + "]");
		   			response.sendRedirect(strUrl + "?result=" + FAILURE + strUrlParam + "&MessageError=No s\'han guardat les dades. Dades incorrectes.");
		   	}	
	    }catch (Exception e){
	    	logger.error("Error processant formulari [3]" + strFormName + ": " + e.getMessage());
	    	response.sendRedirect(strUrl + "?result=" + FAILURE + strUrlParam + "&Type=Form&errorCode=2&MessageError=" + Utils.getError(e.getMessage(),strUrl));
	    }
    	// Cleared so that a reused thread does not carry this request's TPV URL into the next one.
    	urltpv.remove();
    	// Invalidated at the end, so codiFormulari and any other session data do not persist into
    	// a later submission.
    	sesion.invalidate();
    } 
}
