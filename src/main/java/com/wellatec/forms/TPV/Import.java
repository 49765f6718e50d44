package com.wellatec.forms.TPV;

import com.wellatec.forms.bbdd.Connect;
import com.wellatec.forms.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Obté informació relativa a l'import a cobrar.
 * 
 */
public class Import {
	private static final Logger logger = Logger.getLogger("Import.java");

	
	/**
	 * Obté i retorna l'import corresponent a unes dades generals donades, segons uns criteris donats. 
	 * Important: el format del paràmetre "arrOpcions" és:
	 *    -	Un map de tants ítems com criteris de preu tinguem. Aquests criteris poden provenir 
	 *      de camps generals (dins la taula FM_DADESGENERALS) o de camps específics (dins la taula FM_DADESESPECIFIQUES).
	 *    -	Cada key del map conté l'import a cobrar, amb el format: 
	 *      "{IMPORT_NUMERIC} - {TEXT}",
	 *      on {IMPORT_NUMERIC} ha de ser sempre numèric, amb decimals introduïts a través de punts.
	 *    -	Cada value del map conté la informació relativa a un criteri, definit per un array bidimensional 
	 *      "String[N][2]" on N és el nombre de parells camp/valor a complir. Per cada ítem de l'array:
	 *        * El primer valor és el NOM del camp (com a text).
	 *        * El segon valor és el VALOR del camp (com a text).
	 *      El criteri es compleix si es compleixen tots els seus parells; s'aplica l'import del primer criteri que es compleixi.
	 * 
	 * @param idDadesGenerals
	 * 			ID de les dades generals amb que tractem
	 * @param arrOpcions
	 * 			Map amb l'import de cada opció com a key i els parells camp/valor del seu criteri com a value
	 * @return
	 * 			L'import a cobrar, o 0 si no es compleix cap criteri.
	 * @throws Exception
	 * 			Excepció per error de connexió amb la base de dades
	 * 
	 */
	public static float getPreu(String idDadesGenerals, Map<String, String[][]> arrOpcions) throws Exception{
		// Stays 0 unless a criterion matches, so "no criterion matched" and "a query failed" both
		// return 0.
		float importPreu = 0.00f;		//valor de sortida de la funció
		
		// Criteria are tried in the map's iteration order, so which price wins when several match
		// depends on the Map implementation the caller passes.
		Iterator<Map.Entry<String, String[][]>> it = arrOpcions.entrySet().iterator();
	    try{
		    while (it.hasNext()) {
		        Map.Entry<String, String[][]> e = it.next();
		        String[][] arrOp = e.getValue();
		        
		        boolean bCompleix = false;
		        // An empty criterion array leaves bCompleix false, so an option with no
		        // field/value pairs never matches.
		        for (int i = 0; i < arrOp.length; i++){
		        	if (getCampFormulari(idDadesGenerals,arrOp[i][0],arrOp[i][1])){
		        		bCompleix = true;
		        	}
		        	else{
		        		bCompleix = false;
		        		// Stops at the first unmet pair; the remaining pairs of this criterion are
		        		// not queried.
		        		break;
		        	}
		        }
		        
		        if (bCompleix) {
		        	// Only the text before the first " - " is parsed, with '.' as decimal
		        	// separator; "12.50 - Quota" gives 12.5. A key without a number makes
		        	// parseFloat throw, the catch logs it and 0 is returned.
		        	importPreu = Float.parseFloat(e.getKey().split(" - ")[0]);
		        	break;
		        }
		        e = null;
		        arrOp = null;
		    }
	    }catch (Exception e) {
	    	logger.error("TPV.Import.getPreu - Error cercant preu: "+e.getMessage());
	    }finally{
	    	it = null;
	    }
	    return importPreu;
	}
	
	
	/**
	 * Indica si el valor de camp d'un formulari donat és el que ens donen per paràmetre
	 * 
	 * @param idDadesGenerals
	 * 			ID de les dades generals amb que tractem
	 * @param strCamp
	 * 			Nom del camp especific/general de que volem comprovar el valor
	 * @param strValor
	 * 			Valor del camp que volem comprovar
	 * @return
	 * 			Booleà indicant si es compleix que el camp/valor indicat és el que ens diuen per paràmetre.
	 * @throws Exception
	 * 			Excepció per error de connexió amb la base de dades
	 */
	public static boolean getCampFormulari(String idDadesGenerals, String strCamp, String strValor) throws Exception{
		boolean bTrobat = false;
		Connection conn = null;
		try{
	    	conn = Connect.oracle();
	    	PreparedStatement stmt;
	    	String sqlCerca = "";
	    	
	    	// The field name decides the table: general fields are columns of FM_DADESGENERALS,
	    	// everything else is a NOMCAMP/VALORCAMP row in FM_DADESESPECIFIQUES.
	    	if (Utils.isDadaGeneral(strCamp.toUpperCase())){
				// The column name is concatenated into the SQL because a placeholder cannot stand
				// for a column; only the values are bound.
				sqlCerca ="SELECT * FROM FM_DADESGENERALS "
		    			+ "WHERE FM_DADESGENERALS.IDDADESGENERALS LIKE ? "
		    			+ "AND FM_DADESGENERALS." + strCamp.toUpperCase()+" = ? ";
				stmt = conn.prepareStatement(sqlCerca);
				stmt.setString(1, idDadesGenerals);
				stmt.setString(2, strValor);
				
	    	}else{

	    			//Dades especifiques
				sqlCerca ="SELECT * FROM FM_DADESESPECIFIQUES "
		    			+ "WHERE FM_DADESESPECIFIQUES.IDDADESGENERALS LIKE ? "
		    			+ "AND FM_DADESESPECIFIQUES.NOMCAMP LIKE ? "
		    			+ "AND FM_DADESESPECIFIQUES.VALORCAMP LIKE ?";
				stmt = conn.prepareStatement(sqlCerca);
				stmt.setString(1, idDadesGenerals);
				stmt.setString(2, strCamp.toUpperCase());
				stmt.setString(3, strValor);

				
	    	}
	    	ResultSet result = stmt.executeQuery();
			// One matching row is enough; the row contents are not read.
			if (result.next()){
				bTrobat = true;
			}
		    stmt.close();
		}catch (Exception e){
			if (conn!= null){
				// On any error the result stays false, so a failing lookup counts as an unmet
				// criterion rather than propagating.
				conn.rollback();
			}
			logger.error("TPV.Import.getCampFormulari - Error obtenint camp de formulari: "+e.getMessage());
		}finally{
		     if (conn != null)
		           conn.close();
		}	
		return bTrobat;
	}
}
