// Valid sample values per generator type, offered by the editor as valid data (web mode only).
{
	"email": [{"value": "first.last@example.com"}, {"value": "user+tag@example.com"}, {"value": "user_name@mail.example.co.uk"}, {"value": "UPPER@EXAMPLE.COM"}],
	"number": [{"value": "0"}, {"value": "1"}, {"value": "-1"}, {"value": "999999"}],
	"phone": [{"value": "+1 555 010 0100"}, {"value": "(555) 010-0100"}, {"value": "5550100100"}],
	"date": [{"value": "01/01/2000"}, {"value": "29/02/2024"}, {"value": "31/12/2099"}],
	"text": [{"value": "a"}, {"value": "Text with spaces"}, {"value": "\u00c4\u00d6\u00dc \u00e4\u00f6\u00fc"}, {"value": "12345"}],
	"simpletext": [{"value": "a"}, {"value": "Text with spaces"}],
	"list": [],
	"boolean": []
}
