"""Stand-in for the box's key store driver, /sys/class/aml_keys/aml_keys, as a FUSE filesystem:
writing a name to key_name selects that key, writing key_write stores the written value under the
selected key, reading key_read gives the selected key's value (empty when it has none)."""
import errno, stat, sys
from fusepy import FUSE, FuseOSError, Operations

FILES = ("key_name", "key_write", "key_read")


class AmlKeys(Operations):
    def __init__(self):
        self.keys = {}
        self.selected = ""

    def getattr(self, path, fh=None):
        if path == "/":
            return {"st_mode": stat.S_IFDIR | 0o755, "st_nlink": 2}
        if path[1:] not in FILES:
            raise FuseOSError(errno.ENOENT)
        return {"st_mode": stat.S_IFREG | 0o666, "st_nlink": 1, "st_size": 0}

    def readdir(self, path, fh):
        return [".", ".."] + list(FILES)

    def open(self, path, flags):
        return 0

    def truncate(self, path, length, fh=None):
        return 0

    def read(self, path, size, offset, fh):
        data = self.keys.get(self.selected, b"") if path == "/key_read" else b""
        return data[offset:offset + size]

    def write(self, path, data, offset, fh):
        if path == "/key_name":
            self.selected = data.decode().strip()
        elif path == "/key_write":
            self.keys[self.selected] = data
        return len(data)


if __name__ == "__main__":
    FUSE(AmlKeys(), sys.argv[1], foreground=True, direct_io=True)
