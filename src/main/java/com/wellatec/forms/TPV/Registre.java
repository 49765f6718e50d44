/*
 * Loads one general-data record and its payment (TPV) details from the Oracle database into an
 * object whose fields can only be set internally. The constructor reads the FM_DADESGENERALS row
 * by numeric id and copies its columns through private setters. It then calls query setters that
 * each open their own connection: one reads the working-day field from FM_DADESESPECIFIQUES, and
 * four read the invoice number, base amount, VAT rate and concept from FM_TPV for the given order
 * code. Query errors are logged and not rethrown, so a caller gets a partly filled object; only
 * closing a connection can throw.
 */
package com.wellatec.forms.TPV;

import com.wellatec.forms.bbdd.Connect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class Registre {
	
	
	/**
	 * Holds the send date as text already formatted dd/MM/yyyy, not as a Date; it is null when the
	 * column is null or no row was found.
	 */
	private String Data;			//dataEnviament
	private String Empresa;			//Nom empresa
	private String CIF;				//NIF
	private String Email;
	private String Sector; 
	private String CodiPostal;
	private String Nom;
	private String Cognoms;
	private String Telefon;
	private String Carrec;
	private String Web;
	private String Municipi;
	private String CodiFormulari;	//Codi del formulari
	private String Adreca;			//Adreça
	private String Jornada;			//Jornada
	private String IdDadesGenerals; //Id de les dades generals.
	private String NumFactura;		//Número de factura.
	private String ConcepteFactura;	//Concepte de la factura.
	private Integer idFormulari;
	private float ImportBase; //Import sense taxes
	/**
	 * VAT as a percentage derived from the FM_TPV amounts, not the VAT amount itself.
	 */
	private float IVA;
	
	private final static Logger logger = Logger.getLogger(Registre.class);
	
	
	/**
	 * idDadesGenerals must parse as a long after trimming. If it does not, or if no row matches,
	 * the failure is only logged and every field stays null, with the floats at 0. The outer
	 * connection stays open while the query setters below open and close their own, so two
	 * connections are held at once.
	 */
	public Registre(String idDadesGenerals, String codiComanda) throws SQLException{
		super();
		Connection conn = null;
		try{
	    	conn = Connect.oracle();
	    	Statement stmt = conn.createStatement();
			String sql="SELECT * FROM FM_DADESGENERALS WHERE IDDADESGENERALS = "+Long.parseLong(idDadesGenerals.trim());
			ResultSet rs = stmt.executeQuery( sql );
			if (rs.next()){		
				// A null DATAENVIAMENT leaves the date null; the later setters still run.
				this.setData(rs.getDate("DATAENVIAMENT"));
				this.setIdFormulari(rs.getInt("IDFORMULARI"));
				this.setEmpresa(rs.getString("EMPRESA"));
				this.setCIF(rs.getString("NIF"));
				this.setEmail(rs.getString("Email"));
				this.setSector(rs.getString("idSector"));
				this.setCodiPostal(rs.getString("CODIPOSTAL"));
				this.setNom(rs.getString("NOM"));
				this.setCognoms(rs.getString("COGNOMS"));
				this.setTelefon(rs.getString("TELEFON"));
				this.setCarrec(rs.getString("CARREC"));
				this.setWeb(rs.getString("WEB"));
				this.setMunicipi(rs.getString("MUNICIPI"));
				this.setCodiFormulari(rs.getString("CODIFORMULARI"));
				this.setAdreca(rs.getString("ADRECA"));
				// setJornada receives the id, not a column value, and stores into the field
				// itself; its return value is unused. The four calls below need codiComanda to
				// match an FM_TPV row, otherwise they leave an empty invoice number, base 0, VAT 0
				// and a null concept.
				this.setJornada(idDadesGenerals);
				this.setIdDadesGenerals(idDadesGenerals);
				this.setNumFactura(idDadesGenerals, codiComanda);
				this.setImportBase(idDadesGenerals, codiComanda);
				this.setIVA(idDadesGenerals, codiComanda);
				this.setConcepteFactura(idDadesGenerals, codiComanda);
			}
	    	rs.close();
	    	stmt.close();
		}catch (Exception e){
			logger.error("Error cercant les dades d'un registre TPV: "+e.getMessage());
		}finally{
		     // Closing the connection is outside the try, so a SQLException here propagates out of
		     // the constructor.
		     if (conn != null)
		           conn.close();
		}
	}

		
	public Integer getIdFormulari() {
		return idFormulari;
	}

	public String getAdreca() {
		return Adreca;
	}
 
	public String getCarrec() {
		return Carrec;
	}
 
	public String getCIF() {
		return CIF;
	}
 
	public String getCodiFormulari() {
		return CodiFormulari;
	}
 
	public String getCodiPostal() {
		return CodiPostal;
	}
 
	public String getCognoms() {
		return Cognoms;
	}

	public String getData() {
		return Data;
	}
 
	public String getEmail() {
		return Email;
	}
 
	public String getEmpresa() {
		return Empresa;
	}
 
	public String getIdDadesGenerals() {
		return IdDadesGenerals;
	}
 
	public String getJornada() {
		return Jornada;
	}
 
	public String getMunicipi() {
		return Municipi;
	}
 
	public String getNom() {
		return Nom;
	}
	
	public String getNumFactura(){
		return this.NumFactura;
	}
	public float getImportBase(){
		return this.ImportBase;
	}
	public float getIVA(){
		return this.IVA;
	}
	
	public String getSector() {
		return Sector;
	}
 
	public String getTelefon() {
		return Telefon;
	}
 
	public String getWeb() {
		return Web;
	}
	
	public String getConcepteFactura(){
		return this.ConcepteFactura;
	}

	
	private void setIdFormulari(Integer idFormulari) {
		this.idFormulari = idFormulari;
	}

	private void setAdreca(String Adreca) {
		this.Adreca = Adreca;
	} 
	
	private void setCarrec(String Carrec) {
		this.Carrec = Carrec;
	}
	
	private void setCIF(String CIF) {
		this.CIF = CIF;
	}
	
	private void setCodiFormulari(String CodiFormulari) {
		this.CodiFormulari = CodiFormulari;
	}

	private void setCodiPostal(String CodiPostal) {
		this.CodiPostal = CodiPostal;
	}

	private void setCognoms(String Cognoms) {
		this.Cognoms = Cognoms;
	}
 
	/**
	 * A new SimpleDateFormat is built on each call; day and month are zero-padded to two digits
	 * and the year has four digits.
	 */
	private void setData(Date date) {
		SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
        String Data = (date == null) ? null : formatData.format(date);
		this.Data = Data;
	}

	private void setEmail(String Email) {
		this.Email = Email;
	}

	private void setEmpresa(String empresa) {
		Empresa = empresa;
	}

	private void setIdDadesGenerals(String IdDadesGenerals) {
		this.IdDadesGenerals = IdDadesGenerals;
	}

	/**
	 * Reads the VALORCAMP of the specific field named exactly JORNADA (the LIKE pattern has no
	 * wildcards) for this record. If no such row exists the field keeps its previous value, which
	 * in the constructor is null.
	 */
	private String setJornada(String idDadesGenerals) throws SQLException {
		Connection conn = null;
		try{
	    	conn = Connect.oracle();
	    	Statement stmt = conn.createStatement();
			String sql="SELECT VALORCAMP FROM FM_DADESESPECIFIQUES "
					+ "WHERE IDDADESGENERALS ="+Long.parseLong(idDadesGenerals.trim())+" "
					+ "AND NOMCAMP like 'JORNADA'";
			ResultSet rs = stmt.executeQuery( sql );
			if (rs.next()){	
				this.Jornada = rs.getString("VALORCAMP");
			}
	    	rs.close();
	    	stmt.close();
		}catch (Exception e){
			logger.error("Error obtenint jornada: "+e.getMessage());
		}finally{
		     if (conn != null)
		           conn.close();
		}
		return Jornada;
	}

	private void setMunicipi(String Municipi) {
		this.Municipi = Municipi;
	}
	
	private void setNom(String Nom) {
		this.Nom = Nom;
	}
 
	/**
	 * codiComanda is bound as a LIKE pattern, so any % or _ in it act as wildcards; when several
	 * FM_TPV rows match, only the first returned is used. The next three setters repeat the same
	 * query shape.
	 */
	private String setNumFactura(String idDadesGenerals, String codiComanda) throws SQLException{
      Connection conn = null;
      try{
    	conn = Connect.oracle();
    	String sql="SELECT FACTURA FROM FM_TPV "
    			+ "WHERE IDDADESGENERALS = ? "
    			+ "AND CODITPV like ?";
    	PreparedStatement stmt = conn.prepareStatement(sql);
    	stmt.setLong(1, Long.parseLong(idDadesGenerals.trim()));
    	stmt.setString(2, codiComanda);
    	ResultSet rs = stmt.executeQuery();
    	// Stores an empty string, not null, when no FM_TPV row matches; if the query throws, the
    	// field stays null.
    	this.NumFactura = (rs.next())?rs.getString("FACTURA") : "";
    	rs.close();
    	stmt.close();
      }catch(Exception e){
    	logger.error("Error obtenint número de factura:"+e.getMessage());
      }finally{
	     if (conn != null) 
	           conn.close(); 
      }
      return NumFactura;
    }
	private float setImportBase(String idDadesGenerals, String codiComanda) throws SQLException{
	      Connection conn = null;
	      try{
	    	conn = Connect.oracle();
	    	String sql="SELECT IMPORTBASE FROM FM_TPV "
	    			+ "WHERE IDDADESGENERALS = ? "
	    			+ "AND CODITPV like ?";
	    	PreparedStatement stmt = conn.prepareStatement(sql);
	    	stmt.setLong(1, Long.parseLong(idDadesGenerals.trim()));
	    	stmt.setString(2, codiComanda);
	    	ResultSet rs = stmt.executeQuery();
	    	// getFloat returns 0 for a SQL NULL amount, the same value as when no row matches.
	    	this.ImportBase = (rs.next())? rs.getFloat("IMPORTBASE") : 0;
	    	rs.close();
	    	stmt.close();
	      }catch(Exception e){
	    	logger.error("Error obtenint import base:"+e.getMessage());
	      }finally{
		     if (conn != null) 
		           conn.close(); 
	      }
	      return ImportBase;
	}
	private float setIVA(String idDadesGenerals, String codiComanda) throws SQLException{
	      Connection conn = null;
	      try{
	    	conn = Connect.oracle();
	    	String sql="SELECT IMPORTBASE,IMPORTIVA FROM FM_TPV "
	    			+ "WHERE IDDADESGENERALS = ? "
	    			+ "AND CODITPV like ?";
	    	PreparedStatement stmt = conn.prepareStatement(sql);
	    	stmt.setLong(1, Long.parseLong(idDadesGenerals.trim()));
	    	stmt.setString(2, codiComanda);
	    	// Example: IMPORTIVA 21 and IMPORTBASE 100 give 21*100/100 = 21.0. Because this is
	    	// float arithmetic, a base of 0 yields Infinity, or NaN when the VAT amount is also 0,
	    	// rather than an exception.
	    	ResultSet rs = stmt.executeQuery();
	    	// percentatge d'IVA a partir de l'import de l'IVA i l'import base
	    	this.IVA = (rs.next())? rs.getFloat("IMPORTIVA")*100/rs.getFloat("IMPORTBASE") : 0;
	    	rs.close();
	    	stmt.close();
	      }catch(Exception e){
	    	logger.error("Error obtenint import base:"+e.getMessage());
	      }finally{
		     if (conn != null) 
		           conn.close(); 
	      }
	      return IVA;
	}
	/**
	 * Unlike the invoice number, the concept stays null when no matching FM_TPV row exists.
	 */
	private String setConcepteFactura(String idDadesGenerals, String codiComanda) throws SQLException{
	      Connection conn = null;
	      try{
	    	conn = Connect.oracle();
	    	String sql="SELECT CONCEPTE FROM FM_TPV "
	    			+ "WHERE IDDADESGENERALS = ? "
	    			+ "AND CODITPV like ?";
	    	PreparedStatement stmt = conn.prepareStatement(sql);
	    	stmt.setLong(1, Long.parseLong(idDadesGenerals.trim()));
	    	stmt.setString(2, codiComanda);
	    	ResultSet rs = stmt.executeQuery();
	    	if (rs.next()){
	    		this.ConcepteFactura = rs.getString("CONCEPTE");
	    	}
	    	rs.close();
	    	stmt.close();
	      }catch(Exception e){
	    	logger.error("Error obtenint import base:"+e.getMessage());
	      }finally{
		     if (conn != null) 
		           conn.close(); 
	      }
	      return ConcepteFactura;
	}
	
	private void setSector(String Sector) {
		this.Sector = Sector;
	}
	 
	private void setTelefon(String Telefon) {
		this.Telefon = Telefon;
	}
 
	private void setWeb(String Web) {
		this.Web = Web;
	}
}
