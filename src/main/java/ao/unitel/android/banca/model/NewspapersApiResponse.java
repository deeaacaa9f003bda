/*
 * Gson fills these fields from each JSON array element by exact field name, so the capitalised
 * names must match the service's keys.
 */
package ao.unitel.android.banca.model;

class NewspapersApiResponse {
	String _id;
	String DateTime;
	String Title;

	Stand[] Stand;
	Periodicity Periodicity;
	Producer Producer;
	RawImage RawImage;
	Source Source;

	static class Producer {
		String Name;
		String URL;
	};

	static class Periodicity {
		Integer Days;
	}

	static class Stand {
		String Name;
		Integer ItemPosition;
	};

	static class RawImage {
		String URL;
	};

	static class Source {
		String ItemID;
	};
}
