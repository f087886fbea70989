# Stand-in for the Masjidku API that MainActivity.API_BASE names: python3 stubs/api.py PORT
# answers GET /devices/CODE on 127.0.0.1 with stubs/devices/CODE.json, or 404.
import functools, http.server, os, sys


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(path + ".json")

    def end_headers(self):
        self.send_header("Access-Control-Allow-Origin", "*")
        super().end_headers()


handler = functools.partial(Handler, directory=os.path.dirname(__file__))
http.server.HTTPServer(("127.0.0.1", int(sys.argv[1])), handler).serve_forever()
