package nz.co.norrarex.gridref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProjectionAndSheetTest {

	@Test
	public void convertsKnownPointToNztm() {
		double[] wellington = new NztmProjection().convertToNztm( 174.7762, -41.2865 );
		assertEquals( 1748735.55, wellington[0], 0.01 );
		assertEquals( 5427916.48, wellington[1], 0.01 );
	}

	@Test
	public void findsSheetInsideInTableOrder() {
		assertEquals( "BA31", MapSheetIndex.findSheet( 1750000, 5920000 )[0] );
		assertEquals( "Wellington", MapSheetIndex.findSheet( 1748735, 5427916 )[1] );
		// On the edge between BA31 and BA32: the sheet to the east holds it.
		assertEquals( "BA32", MapSheetIndex.findSheet( 1756000, 5920000 )[0] );
		// Inside BA35 and "BA36 ptBA35": the earlier row wins.
		assertEquals( "BA35", MapSheetIndex.findSheet( 1848000, 5920000 )[0] );
		assertNull( MapSheetIndex.findSheet( 0, 0 ) );
	}
}
