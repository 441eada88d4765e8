package org.hw.sml.net;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.hw.sml.tools.MapUtils;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public class Snmps {
	private String address;
	private String community = "public";


	private int version = 1;

	private int retries = 2;

	private int timeout = 60;

	CommunityTarget target;

	public static Snmps newSnmps(String address) {
		Snmps snmps = new Snmps();
		snmps.address = address;
		return snmps;
	}

	private class DefaultPDUFactory implements PDUFactory {
		public PDU createPDU(Target target) {
			PDU request = new PDU();
			request.setType(PDU.GETNEXT);
			return request;
		}

		public PDU createPDU(MessageProcessingModel messageProcessingModel) {
			return null;
		}
	}

	private void initTarget() {
		target = new CommunityTarget();
		Address addr = GenericAddress.parse("udp:" + address + "/161");
		target.setAddress(addr);
		target.setCommunity(new OctetString(community));
		target.setRetries(retries);
		target.setTimeout(timeout);
		target.setVersion(version);
	}

	public List<List<String>> getTables(String[] oids) {
		initTarget();
		TransportMapping transport = null;
		Snmp protocol = null;
		List<List<String>> result = MapUtils.newArrayList();
		try {
			transport = new DefaultUdpTransportMapping();
			transport.listen();
			protocol = new Snmp(transport);
			TableUtils tableUtils = new TableUtils(protocol, new DefaultPDUFactory());
			OID[] columns = new OID[oids.length];
			for (int i = 0; i < oids.length; i++) {
				columns[i] = new OID(oids[i]);
			}
			List<TableEvent> list = tableUtils.getTable(target, columns, null, null);
			for (TableEvent tv : list) {
				List<String> d = MapUtils.newArrayList();
				if (tv != null && tv.getColumns() != null) {
					for (VariableBinding vb : tv.getColumns()) {
						if (vb == null) {
							d.add(null);
						} else {
							d.add(vb.toValueString());
						}
					}
				}
				result.add(d);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (transport != null) transport.close();
				if (protocol != null) protocol.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	public List<String> getVals(String[] oids) {
		String[] result = new String[oids.length];
		initTarget();
		TransportMapping transport = null;
		Snmp protocol = null;
		try {
			transport = new DefaultUdpTransportMapping();
			transport.listen();
			protocol = new Snmp(transport);
			PDU request = new PDU();
			for (String oid : oids) {
				request.addOID(new VariableBinding(new OID(oid)));
			}
			request.setType(PDU.GETNEXT);
			ResponseEvent responseEvent = protocol.send(request, target);
			PDU response = responseEvent.getResponse();
			for (int i = 0; i < oids.length; i++) {
				result[i] = response.get(i).toValueString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (transport != null) transport.close();
				if (protocol != null) protocol.close();
			} catch (IOException e) {
			}
		}
		return Arrays.asList(result);
	}

	public Snmps community(String community) {
		this.community = community;
		return this;
	}

	public Snmps version(int version) {
		this.version = version;
		return this;
	}
	
	public static class Agg {
		
		private static final DecimalFormat dcmFmt = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		
		public static double sum(List<List<String>> data,int index){
			double d = 0;
			for(List<String> da:data){
				d += Double.parseDouble(da.get(index));
			}
			return d;
		}
		
		public static double avg(List<List<String>> data,int index){
			double d = sum(data, index)/data.size();
			synchronized (dcmFmt) {
				return Double.parseDouble( dcmFmt.format(d));
			}
		}
		
	}

	public String getAddress() {
		return address;
	}
}
